package app.management;

import app.cup.Car;
import app.cup.Cup;
import app.cup.Driver;
import app.cup.Industry;
import app.cup.Part;
import app.cup.Team;
import app.cup.Trainee;
import app.game.Game;
import app.race.Creature;
import app.race.Racer;
import app.race.Squad;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Picture;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Strings;

import java.lang.reflect.Array;
import java.util.Vector;

public final class ManagementScreen extends GameScreen {
	private static final int[] amountTable;
	private static final String[] statLabels;
	private static final int[] roundEnds;
	private int scrollOffset;
	private int progress;
	private TextPanel textPanel;
	private int[][] choices;
	private int extraA;
	private int amount;
	private int phase;
	private int itemCount;
	private int[] counts;
	private int[] values;
	private int[] bonusValues;
	private int[][] animCounters;
	private Vector entries;
	private Vector finishedTasks;
	private boolean dirty;
	private Sprite[] widgets;
	private int[] flags;
	private int hoverIndex;
	private Picture[] buttons;
	private String[] hints;
	private long[] startTimes;
	private long[] endTimes;
	public int teamIndex;
	public int cursor2;
	public Racer car;
	public int[] ids;
	public int[] focusState;
	public int[][] slots;
	public Vector entries2;
	public int targetId;
	public int budget;
	public int bestTime;
	public int kind;
	private int cursor;

	/** Prepares the state of the screen selected by {@code kind}. */
	@Override
	public final boolean init() {
		super.init();
		KeyInput.reset();
		hoverIndex = -1;
		progress = 0;
		new Vector();
		resetItems();
		if (kind == 2) {
			choices = null;
			boolean showSign = true;
			// The sign entry is disabled only when flag bit 1 is unset, values[23] is -1, and no
			// unlocked, unfinished type-0 cup remains.
			if (!BitFlags.isSet(GameData.state.values[6], 1)) {
				if (GameData.state.values[23] == -1) {
					int cup = 0;
					int i = 0;
					while (i < GameData.cups.length) {
						Cup cups = GameData.cups[i];
						if (cups.unlocked == 1 && cups.finished == 0 && cups.type == 0) {
							cup++;
						}
						i++;
					}
					if (cup == 0) {
						showSign = false;
					}
				}
			}
			boolean hasTrainee = false;
			for (int i = 0; i < GameData.trainees.length; i++) {
				if (GameData.trainees[i].state == 1 && GameData.trainees[i].ready == 1) {
					hasTrainee = true;
					break;
				}
			}
			addPair(18, showSign ? 1 : 0);
			addPair(19, 1);
			// These two entries exist only when flag bit 8 is set. Entry 11 is enabled only when
			// some trainee has state 1 and is ready.
			if (BitFlags.isSet(GameData.state.values[6], 8)) {
				addPair(11, hasTrainee ? 1 : 0);
				addPair(41, 1);
			}
			addPair(20, 1);
			addPair(12, 1);
			addPair(0, 1);
			teamIndex = 0;
		} else if (kind == 5) {
			choices = null;
			addPair(2, 1);
			addPair(3, 1);
			addPair(30, 1);
		} else if (kind == 6) {
			if (BitFlags.isSet(GameData.state.values[6], 2)) {
				addPair(17, 1);
			}
			addPair(38, 1);
			addPair(31, 1);
			addPair(32, 1);
		} else if (kind == 7) {
			addPair(33, 1);
			addPair(23, 1);
		} else if (kind == 59) {
			addPair(28, 1);
			addPair(29, GameData.squads.length <= 1 ? 0 : 1);
		} else if (kind == 4) {
			addPair(1, 1);
			addPair(2, 1);
			addPair(3, 1);
			addPair(4, 1);
			addPair(5, 1);
		} else {
			if (kind == 45) {
				int membersFound = 0;
				boolean anyFound = false;
				int i = 0;
				for (; i < GameData.squads.length; i++) {
					Squad team = GameData.squads[i];
					if (team.leaderId != -1) {
						anyFound = true;
					}
					if (team.members.size() > 0) {
						membersFound = 1;
						anyFound = true;
					}
				}
				addPair(36, membersFound != 0 ? 1 : 0);
				addPair(25, 1);
				addPair(28, anyFound ? 1 : 0);
				return true;
			}
			if (kind == 63) {
				int normalCount = 0;
				int specialCount = 0;
				for (int i = 0; i < GameData.cups.length; i++) {
					Cup cups = GameData.cups[i];
					if (cups.unlocked == 1 && cups.finished == 0) {
						if (cups.type == 1) {
							specialCount++;
							continue;
						}
						normalCount++;
					}
				}
				// Entries 39 and 40 are offered only while their slots (values[24] and values[23])
				// are -1, and are enabled only when a matching cup is open. Entries 15 and 16
				// appear once a slot is filled.
				if (GameData.state.values[24] == -1) {
					if (BitFlags.isSet(GameData.state.values[6], 1)) {
						addPair(39, specialCount > 0 ? 1 : 0);
					}
				}
				if (GameData.state.values[23] == -1) {
					addPair(40, normalCount > 0 ? 1 : 0);
				}
				if (GameData.state.values[24] != -1 || GameData.state.values[23] != -1) {
					addPair(15, 1);
				}
				if (GameData.state.values[24] != -1) {
					addPair(16, 1);
				}
				return true;
			}
			if (kind == 78) {
				for (int i = 0; i < ids.length; i++) {
					Racer driverSquad = new Racer(1, ids[i] + 1000);
					driverSquad.target = targetId;
					GameData.racers.addElement(driverSquad);
				}
				GameData.updateRacers(GameData.racers);
				return true;
			}
			if (kind == 35) {
				Vector found = new Vector();
				for (int i = 0; i < GameData.cars.length; i++) {
					if (GameData.cars[i].state == 2) {
						found.addElement(new Integer(i));
					}
				}
				int[] sorted = Game.toIntArray(found);
				for (int i = 0; i < sorted.length - 1; i++) {
					for (int j = sorted.length - 1; j > i; j--) {
						// Bubble sort, ascending by category*1000 - rank. This puts lower
						// categories first and higher ranks first within a category, an ordering
						// that holds only while rank stays below 1000. Example: category 0 rank 3
						// gives -3, which comes before category 1 rank 5, which gives 995.
						if (GameData.cars[sorted[j - 1]].category * 1000 - GameData.cars[sorted[j - 1]].rank > GameData.cars[sorted[j + 0]].category * 1000 - GameData.cars[sorted[j + 0]].rank) {
							int s = sorted[j];
							sorted[j] = sorted[j - 1];
							sorted[j - 1] = s;
						}
					}
				}
				Vector groups = new Vector();
				Vector groupIds = new Vector();
				for (int i = 0; i < GameData.carCategories.length; i++) {
					Vector members = new Vector();
					for (int j = 0; j < sorted.length; j++) {
						if (GameData.cars[sorted[j]].category == i) {
							members.addElement(new Integer(sorted[j]));
						}
					}
					if (members.size() > 0) {
						groupIds.addElement(new Integer(i));
						groups.addElement(Game.toIntArray(members));
					}
				}
				// Row 0 is filled below with every grouped car, in sorted order. Rows 1.. are per
				// category, with ids holding the category numbers and -1 for the combined row.
				slots = new int[groups.size() + 1][];
				ids = new int[slots.length];
				ids[0] = -1;
				for (int i = 0; i < groups.size(); i++) {
					ids[i + 1] = ((Integer) groupIds.elementAt(i)).intValue();
					slots[i + 1] = ((int[]) groups.elementAt(i));
				}
				Vector all = new Vector();
				for (int i = 1; i < slots.length; i++) {
					for (int j = 0; j < slots[i].length; j++) {
						all.addElement(new Integer(slots[i][j]));
					}
				}
				slots[0] = Game.toIntArray(all);
				values = new int[slots.length];
				focusState = new int[slots.length];
				return true;
			}
			if (kind == 37) {
				Vector found = new Vector();
				for (int i = 0; i < GameData.parts.length; i++) {
					if (GameData.parts[i].owned == 1) {
						found.addElement(new Integer(i));
					}
				}
				ids = Game.toIntArray(found);
				for (int i = 0; i < ids.length - 1; i++) {
					for (int j = ids.length - 1; j > i; j--) {
						if ((-GameData.parts[ids[j - 1]].value) > (-GameData.parts[ids[j]].value)) {
							int s = ids[j];
							ids[j] = ids[j - 1];
							ids[j - 1] = s;
						}
					}
				}
				return true;
			}
			if (kind == 19) {
				Cup cups = GameData.cups[targetId];
				// Logos are loaded only when dirty is false. ids must already index this cup's
				// entrants.
				if (!dirty) {
					widgets = new Sprite[ids.length];
					for (int i = 0; i < ids.length; i++) {
						Team team = GameData.teams[cups.entrants[ids[i]][0]];
						widgets[i] = Picture.load(GameData.images[team.imageIndex]);
					}
				}
			} else {
				if (kind == 41) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.goods.length; i++) {
						if (GameData.goods[i].unlocked == 1) {
							found.addElement(new Integer(i));
						}
					}
					int count1 = found.size();
					// Pads the list with -1 up to a multiple of five so every row of five is full.
					// Example: 7 goods get 3 padding entries, giving 10 ids and 2 rows. No goods
					// gives 0 rows.
					int count2 = (count1 + 5 - 1) / 5 * 5;
					for (int i = 0; i < count2 - count1; i++) {
						found.addElement(new Integer(-1));
					}
					ids = Game.toIntArray(found);
					itemCount = (ids.length + 5 - 1) / 5;
					return true;
				}
				if (kind == 66) {
					int[] widths1 = new int[2];
					widths1[0] = GameData.industryIds.size() + 1;
					widths1[1] = 3;
					slots = ((int[][]) Array.newInstance(Integer.TYPE, widths1));
					for (int i = 0; i < slots.length; i++) {
						for (int j = 0; j < slots[i].length; j++) {
							slots[i][j] = -1;
						}
					}

					int[] widths1w = new int[2];
					widths1w[0] = GameData.industryIds.size() + 1;
					widths1w[1] = 3;
					animCounters = ((int[][]) Array.newInstance(Integer.TYPE, widths1w));
					amount = 0;
					cursor = -1;
					// amount totals getValue() over the industries listed in industryIds.
					for (int i = 0; i < GameData.industryIds.size(); i++) {
						int creatureKey = ((Integer) GameData.industryIds.elementAt(i)).intValue();
						Industry creatureBonus = GameData.industries[creatureKey];
						amount += creatureBonus.getValue();
					}
					return true;
				}
				if (kind == 39 || kind == 40) {
					counts = new int[GameData.cups.length];
					if (!GameData.hasShownTip(207)) {
						GameData.showTip(207, null, null);
					}
					if (kind == 39) {
						widgets = new Sprite[ids.length];
						for (int i = 0; i < ids.length; i++) {
							Team team = GameData.teams[GameData.cups[ids[i]].entrants[0][0]];
							widgets[i] = Picture.load(GameData.images[team.imageIndex]);
						}
					}
				} else if (kind == 73) {
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					teamIndex = GameData.creatures[targetId].getTrainingLimit();
					// The training limit is raised to at least 1.
					if (teamIndex <= 0) {
						teamIndex = 1;
					}
					Vector found = new Vector();
					for (int i = 0; i < GameData.squads.length; i++) {
						Squad sq = GameData.squads[i];
						if (sq.leaderId != -1) {
							found.addElement(new Integer(sq.leaderId));
						}
						for (int j = 0; j < sq.members.size(); j++) {
							found.addElement(sq.members.elementAt(j));
						}
					}
					ids = Game.toIntArray(found);
					// Candidates are every squad leader and member, sorted by stats[10] in
					// descending order.
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (GameData.drivers[ids[j - 1]].stats[10] < GameData.drivers[ids[j]].stats[10]) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					return true;
				} else if (kind == 10) {
					// Text Panel
					textPanel = new TextPanel();
					textPanel.setSize(146f, 124f);
					textPanel.setLineSpacing(6);
					textPanel.setTextColor(Graphics.toColor(30, 30, 30));
					textPanel.setText(GameData.texts[cursor2]);
					textPanel.layout();
					if (GameData.raceData != null) {
						// Takes a copy of the racer list before the player's racer is appended
						// below.
						finishedTasks = new Vector();
						for (int i = 0; i < GameData.racers.size(); i++) {
							finishedTasks.addElement(GameData.racers.elementAt(i));
						}
						Racer player = new Racer(1, 1006);
						player.target = GameData.owners[0].id;
						GameData.racers.addElement(player);
						GameData.updateRacers(GameData.racers);
						return true;
					}
				} else if (kind == 9) {
					teamIndex = GameData.state.values[9];
					extraA = GameData.state.values[15];
				} else if (kind == 11) {
					initTitle("保存游戏中", "");
				} else if (kind == 12) {
					// nothing to prepare
				} else if (kind == 76) {
					Vector found = new Vector();
					for (int i = 0; i < Game.types.length; i++) {
						found.addElement(new Integer(i));
					}
					ids = Game.toIntArray(found);
					Creature creature = GameData.creatures[targetId];
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] == creature.typeId) {
							cursor2 = i;
							break;
						}
					}
					for (int i = 0; i < ids.length; i++) {
						Racer player = new Racer(1, creature.partId + 1000);
						player.target = ids[i];
						GameData.racers.addElement(player);
					}
					GameData.updateRacers(GameData.racers);
					return true;
				} else if (kind == 65) {
					Cup cup = GameData.cups[GameData.state.values[25]];
					Driver driver = GameData.drivers[car.driverIndex];
					Creature creature = car.creature;
					int ability = creature.getStat(9);
					int[] statIndexes = new int[] { 0, 2, 4 };
					slots = new int[3][2];
					ids = new int[3];
					bonusValues = new int[ids.length];
					for (int i = 0; i < ids.length; i++) {
						// Halves the driver stat, then halves the part above 30 and again the part
						// above 60. Example: stat 240 gives level 120, then (120-30)/2+30 = 75,
						// then (75-60)/2+60 = 67.
						int level = driver.stats[statIndexes[i]] / 2;
						if (level > 30) {
							level = (level - 30) / 2 + 30;
						}
						if (level > 60) {
							level = (level - 60) / 2 + 60;
						}
						// The lower bound is (ability+80)% of level, and the upper is 120% of
						// level plus another 10% for drivers under 60. Example: ability 20, level
						// 50 gives lower 50 and upper 60*110/100 = 66. After adding ability/2 (10)
						// to both, the range is 60..76.
						slots[i][0] = (ability + 80) * level / 100;
						slots[i][1] = level * 120 / 100;
						if (driver.age < 60) {
							slots[i][1] = slots[i][1] * (100 + 10) / 100;
						} else if (driver.age < 30) {
							slots[i][1] = slots[i][1] * (100 + 0) / 100;
						}
						// Keeps the lower bound strictly below the upper so every range has a
						// positive width before both are shifted by the same amount.
						if (slots[i][0] >= slots[i][1]) {
							slots[i][0] = slots[i][1] - 1;
						}
						slots[i][0] += ability / 2;
						slots[i][1] += ability / 2;
					}
					// Draws the three training results up to 100 times. values[35] counts
					// consecutive phase-0 (lowest) outcomes and resets on any better one. For
					// drivers under 60 the first draw always stands. For drivers aged 60 or over,
					// a draw is rerolled while the streak exceeds one, so a second low result in a
					// row is redrawn until a better one appears or the 100 tries run out.
					for (int k = 0; k < 100; k++) {
						for (int i = 0; i < ids.length; i++) {
							ids[i] = slots[i][0] + Game.random(slots[i][1] - slots[i][0]);
						}
						int average = 0;
						for (int i = 0; i < slots.length; i++) {
							// Converts each draw to its percentage position inside its own range,
							// then averages them. Example: range 10..30 and draw 25 give
							// (25-10)*100/20 = 75. The upper bound is kept at least one above the
							// lower, so the divisor is never zero.
							average += (ids[i] - slots[i][0]) * 100 / (slots[i][1] - slots[i][0]);
						}
						// Buckets the average into phases: below 30 is 0, below 65 is 1, below 95
						// is 2, otherwise 3.
						average /= slots.length;
						if (average < 30) {
							phase = 0;
						} else if (average < 65) {
							phase = 1;
						} else if (average < 95) {
							phase = 2;
						} else {
							phase = 3;
						}
						if (phase == 0) {
							GameData.state.values[35]++;
						} else {
							GameData.state.values[35] = 0;
						}
						if (GameData.state.values[35] <= 1 || driver.age < 60) {
							break;
						}
					}
					creature.training[0] = ids[0];
					creature.training[1] = ids[1];
					creature.training[2] = ids[2];
					car.power = car.calcPower(false);
					evaluation = Team.evaluate(cup, 0, creature, true);
					budget = 40;
					cursor2 = 0;
					focusState = new int[ids.length];
					if (driver.assignment != -1) {
						amount = 1;
					}
					if (!GameData.hasShownTip(208)) {
						GameData.showTip(208, driver.name, null);
					}
					return true;
				} else if (kind == 14) {
					long[] vals = new long[11];
					hints = new String[vals.length];
					startTimes = new long[vals.length];
					endTimes = new long[vals.length];
					vals[0] += GameData.state.totals[0];
					vals[1] += GameData.state.values[22];
					vals[9] += GameData.state.values[50];
					long[] sums = vals;
					for (int i = 0; i < GameData.cups.length; i++) {
						Cup cup = GameData.cups[i];
						if (cup.result == 0) {
							if (cup.type == 0) {
								sums[2] += 1;
							}
							if (cup.type == 1) {
								sums[3] += 1;
							}
						}
					}
					for (int i = 0; i < GameData.parts.length; i++) {
						Part part = GameData.parts[i];
						if (part.owned == 1) {
							sums[5] += 1;
							for (int j = 0; j < part.upgrades.length; j++) {
								sums[7] += part.upgrades[j];
							}
						}
					}
					for (int i = 0; i < GameData.cars.length; i++) {
						Car car = GameData.cars[i];
						if (car.state == 2) {
							sums[6] += 1;
							sums[7] += car.upgradeLevel;
						}
					}
					for (int i = 0; i < GameData.industries.length; i++) {
						if (GameData.industries[i].built == 1) {
							sums[8] += 1;
						}
					}
					// Scales each raw total by its percentage from amountTable. The totals are
					// longs, so large counts do not overflow int here.
					for (int i = 0; i < sums.length; i++) {
						startTimes[i] = sums[i] * amountTable[i] / 100;
					}
					// Soft caps for entries 0 and 9. Each threshold passed halves the excess, and
					// the steps apply in turn to the already reduced value. Example: 80000 becomes
					// 30000+50000/2 = 55000, which is below 60000, so it stays there.
					int max[] = new int[] { 30000, 60000, 100000, 150000, 200000 };
					int index[] = new int[] { 0, 9 };
					for (int i = 0; i < index.length; i++) {
						int idx = index[i];
						for (int j = 0; j < max.length; j++) {
							if (startTimes[idx] > max[j]) {
								startTimes[idx] = max[j] + (startTimes[idx] - max[j]) / 2;
							}
						}
					}
					// Entry 4 becomes the sum of the scaled values before index roundEnds[0]-2,
					// and entry 10 the same for roundEnds[1]-2. Entry 4 is still zero when it is
					// summed. sums and vals are the same array.
					for (int i = 0; i < roundEnds[0] - 2; i++) {
						sums[4] += startTimes[i];
					}
					startTimes[4] = sums[4];
					for (int i = 0; i < roundEnds[1] - 2; i++) {
						sums[10] += startTimes[i];
					}
					startTimes[10] = sums[10];
					// The labels show the raw totals in sums, not the scaled startTimes.
					// statLabels needs at least 11 entries.
					for (int i = 0; i < startTimes.length; i++) {
						hints[i] = Strings.replace(statLabels[i], "<0>", Game.formatNumber(sums[i]));
					}
					return true;
				} else if (kind == 8) {
					buttons = new Picture[3];
					loadPictures(0);
				} else if (kind == 17) {
					addPair(6, 1);
					addPair(7, 1);
					addPair(8, 1);
				} else if (kind == 18) {
					boolean hasOffer = false;
					for (int i = 0; i < GameData.signOffers.length; i++) {
						if (GameData.signOffers[i][0] == 1) {
							hasOffer = true;
							break;
						}
					}
					// Phase 1 is used only when a signing offer is pending. ids holds the first
					// pending signing offer and the first pending sponsor offer, or -1 for either.
					if (hasOffer) {
						phase = 1;
						ids = new int[2];
						ids[0] = -1;
						for (int i = 0; i < GameData.signOffers.length; i++) {
							if (GameData.signOffers[i][0] == 1) {
								ids[0] = i;
								break;
							}
						}
						ids[1] = -1;
						for (int i = 0; i < GameData.sponsorOffers.length; i++) {
							if (GameData.sponsorOffers[i][0] == 1) {
								ids[1] = i;
								break;
							}
						}
					}
				} else if (kind == 77) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.creatures.length; i++) {
						if (GameData.creatures[i] != null) {
							Creature creature = GameData.creatures[i];
							if (creature.state == 0 && creature.level < creature.getStat(3)) {
								found.addElement(new Integer(i));
							}
						}
					}
					ids = Game.toIntArray(found);
				} else if (kind == 67) {
					slots = new int[GameData.creatures[targetId].skills.length][2];
					Creature creature = GameData.creatures[targetId];
					// Per skill slot: column 0 is the skill id or -1, and column 1 is 1 for an
					// empty slot.
					for (int i = 0; i < slots.length; i++) {
						slots[i][0] = -1;
						slots[i][1] = 0;
						if (creature.skills[i][0] == -1) {
							slots[i][1] = 1;
						} else {
							slots[i][0] = creature.skills[i][0];
						}
					}
					teamIndex = GameData.state.values[0x2d];
					// A saved squad index is dropped if that squad is now empty or locked.
					if (teamIndex != -1 && (GameData.squads[teamIndex].size() == 0 || GameData.squads[teamIndex].isLocked())) {
						teamIndex = -1;
					}
					// A still-valid saved squad is replaced by any unlocked, non-empty squad with
					// a strictly higher stat 8. It is kept only when none is higher.
					for (int i = 0; i < GameData.squads.length; i++) {
						Squad team = GameData.squads[i];
						if (team.size() != 0 && !team.isLocked()) {
							if (teamIndex == -1 || GameData.squads[teamIndex].getStat(8) < team.getStat(8)) {
								teamIndex = i;
							}
						}
					}
				} else if (kind == 26) {
					if (!GameData.hasShownTip(215)) {
						GameData.showTip(215, String.valueOf(GameData.state.values[34]), null);
					}
				} else if (kind == 75) {
					// nothing to prepare
				} else if (kind == 70) {
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					Car car = GameData.cars[budget];
					slots = new int[15][3];
					for (int i = 0; i < slots.length; i++) {
						slots[i][0] = i;
					}
					// Compares the previous upgrade level with the current one, keeping the same
					// non-empty rows as the level view.
					int[] range = car.getStats(true, car.level, car.upgradeLevel - 1);
					for (int i = 0; i < range.length; i++) {
						slots[i][1] = range[i];
					}
					range = car.getStats(true, car.level, car.upgradeLevel);
					for (int i = 0; i < range.length; i++) {
						slots[i][2] = range[i];
					}
					Vector whatever = new Vector();
					for (int i = 0; i < slots.length; i++) {
						if ((slots[i][1] != 0 || slots[i][2] != 0) && Car.statRanges[i][1] != 0) {
							whatever.addElement(slots[i]);
						}
					}
					slots = new int[whatever.size()][];
					for (int i = 0; i < slots.length; i++) {
						slots[i] = (int[]) whatever.elementAt(i);
					}
					if (!GameData.hasShownTip(261)) {
						GameData.showTip(261, null, null);
					}
					return true;
				} else if (kind == 71) {
					// Applying the upgrade changes part.stats and the bonus of every creature
					// using the part, so each run of init for this kind adds the gain again.
					// Column 1 holds the value before the change and column 2 the value after.
					Part part = GameData.parts[budget];
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					// Fifteen rows, so part.stats must not have more than 15 entries.
					slots = new int[15][3];
					for (int i = 0; i < part.stats.length; i++) {
						slots[i][0] = i;
						slots[i][1] = part.stats[i];
					}
					int ability = Part.statOrder[bestTime];
					int add = part.calcGain(bestTime, part.upgrades[bestTime]);
					add += part.bonus;
					part.stats[ability] += add;
					for (int i = 0; i < GameData.creatures.length; i++) {
						Creature creature = GameData.creatures[i];
						if (creature != null && creature.partId == part.id) {
							creature.bonus[ability] += add;
						}
					}
					for (int i = 0; i < part.stats.length; i++) {
						slots[i][2] = part.stats[i];
					}
					Vector whatever = new Vector();
					for (int i = 0; i < 4; i++) {
						whatever.addElement(slots[Part.statOrder[i]]);
					}
					slots = new int[whatever.size()][];
					for (int i = 0; i < slots.length; i++) {
						slots[i] = (int[]) whatever.elementAt(i);
					}
					return true;
				} else if (kind == 72) {
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					entries = new Vector();
					// Each slot is {type, index}: type 0 is a part, anything else a car. For parts
					// the level gains are applied to the part and its creatures here, so repeating
					// init repeats them.
					for (int i = 0; i < slots.length; i++) {
						int[] cup = slots[i];
						int[][] whatever;
						if (cup[0] == 0) {
							Part part = GameData.parts[cup[1]];
							int[][] range = new int[15][3];
							for (int j = 0; j < part.stats.length; j++) {
								range[j][0] = j;
								range[j][1] = part.stats[j];
							}
							int[] add = part.getLevelGains(part.level);
							for (int j = 0; j < add.length; j++) {
								int idx = Part.statOrder[j];
								part.stats[idx] += add[j];
								for (int k = 0; k < GameData.creatures.length; k++) {
									Creature creature = GameData.creatures[k];
									if (creature != null && creature.partId == part.id) {
										creature.bonus[idx] += add[j];
									}
								}
							}
							for (int j = 0; j < part.stats.length; j++) {
								range[j][2] = part.stats[j];
							}
							Vector rows = new Vector();
							for (int j = 0; j < 4; j++) {
								rows.addElement(range[Part.statOrder[j]]);
							}
							whatever = new int[rows.size()][];
							for (int j = 0; j < whatever.length; j++) {
								whatever[j] = (int[]) rows.elementAt(j);
							}
						} else {
							Car car = GameData.cars[cup[1]];
							int[][] range = new int[15][3];
							for (int j = 0; j < range.length; j++) {
								range[j][0] = j;
							}
							// Cars compare the previous level with the current one. Rows are kept
							// only where either value is non-zero and the stat has a non-zero
							// range.
							int[] vol = car.getStats(true, car.level - 1, car.upgradeLevel);
							for (int j = 0; j < vol.length; j++) {
								range[j][1] = vol[j];
							}
							vol = car.getStats(true, car.level, car.upgradeLevel);
							for (int j = 0; j < vol.length; j++) {
								range[j][2] = vol[j];
							}
							Vector rows = new Vector();
							for (int j = 0; j < range.length; j++) {
								if ((range[j][1] != 0 || range[j][2] != 0) && Car.statRanges[j][1] != 0) {
									rows.addElement(range[j]);
								}
							}
							whatever = new int[rows.size()][];
							for (int j = 0; j < whatever.length; j++) {
								whatever[j] = (int[]) rows.elementAt(j);
							}
						}
						entries.addElement(whatever);
					}
				} else if (kind == 20) {
					slots = new int[GameData.squads.length >= 2 ? 2 : 1][2];
					for (int i = 0; i < slots.length; i++) {
						for (int j = 0; j < slots.length; j++) {
							slots[i][j] = -1;
						}
					}
					Cup cup = GameData.cups[GameData.state.values[25]];
					Team team = cup.getHostTeam();
					int creatureCount = 0;
					for (int i = 0; i < 2; i++) {
						int squadIdx;
						int creatureId;
						if (i == 0) {
							squadIdx = GameData.state.values[30];
							creatureId = GameData.state.values[31];
						} else {
							squadIdx = GameData.state.values[32];
							creatureId = GameData.state.values[33];
						}
						if (squadIdx != -1 && creatureId != -1) {
							int idx1 = -1;
							for (int j = 0; j < GameData.squads.length; j++) {
								// Saved picks store ids, not array positions, so both are searched
								// and the last match wins. A pick is used only when both are
								// found.
								if (GameData.squads[j].getId() == squadIdx) {
									idx1 = j;
								}
							}
							int idx2 = -1;
							for (int j = 0; j < GameData.creatures.length; j++) {
								if (GameData.creatures[j] != null && GameData.creatures[j].id == creatureId) {
									idx2 = j;
								}
							}
							if (idx1 != -1 && idx2 != -1) {
								slots[creatureCount][0] = idx2;
								slots[creatureCount][1] = idx1;
								creatureCount++;
							}
						}
					}
					// With no saved picks, falls back to the leader-owning squad with the highest
					// sum of stats 0, 2 and 4, paired with the best-scoring creature.
					if (creatureCount == 0) {
						int bestSquad = -1;
						int bestSquadScore = Integer.MIN_VALUE;
						for (int j = 0; j < GameData.squads.length; j++) {
							Squad squad = GameData.squads[j];
							if (squad.leaderId != -1) {
								int time = squad.getStat(0) + squad.getStat(2);
								time += squad.getStat(4);
								if (bestSquadScore < time) {
									bestSquadScore = time;
									bestSquad = j;
								}
							}
						}
						int bestCreature = -1;
						int bestCreatureScore = Integer.MIN_VALUE;
						for (int j = 0; j < GameData.creatures.length; j++) {
							Creature creature = GameData.creatures[j];
							if (creature != null) {
								int time = creature.getStat(0) + creature.getStat(1) + creature.getStat(2);
								// Scales by level over getStat(3), then by the category stat as a
								// percentage. getStat(3) must be non-zero for every non-null
								// creature.
								time = time * creature.level / creature.getStat(3);
								time = time * creature.getStat(team.category + 11) / 100;
								if (bestCreatureScore < time) {
									bestCreatureScore = time;
									bestCreature = j;
								}
							}
						}
						slots[0][0] = bestCreature;
						slots[0][1] = bestSquad;
					}
					ids = new int[2];
					ids[0] = 1;
					ids[1] = slots.length * 2;
				} else if (kind == 57) {
					Squad team = null;
					if (targetId != -1) {
						team = GameData.squads[targetId];
					}
					Vector indexes = new Vector();
					if (budget == 1) {
						indexes.addElement(new Integer(4));
						indexes.addElement(new Integer(0));
						indexes.addElement(new Integer(1));
					} else {
						indexes.addElement(new Integer(0));
						indexes.addElement(new Integer(3));
						indexes.addElement(new Integer(4));
					}
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					if (team != null) {
						indexes.addElement(new Integer(-10));
						if (team.leaderId == -1) {
							indexes.addElement(new Integer(-1));
						} else {
							indexes.addElement(new Integer(team.leaderId));
						}
						indexes.addElement(new Integer(-15));
						for (int j = 0; j < team.members.size(); j++) {
							indexes.addElement(team.members.elementAt(j));
						}
						if (team.members.size() < GameData.memberLimit()) {
							indexes.addElement(new Integer(-2));
						}
					} else {
						for (int j = 0; j < GameData.squads.length; j++) {
							team = GameData.squads[j];
							if (GameData.squads[j].size() != 0) {
								// Squad headers appear only when there is more than one squad.
								// budget 1 lists members without leaders.
								if (GameData.squads.length > 1) {
									indexes.addElement(new Integer(-100 - j));
								}
								if (budget != 1 && team.leaderId != -1) {
									indexes.addElement(new Integer(team.leaderId));
								}
								for (int k = 0; k < team.members.size(); k++) {
									indexes.addElement(team.members.elementAt(k));
								}
							}
						}
					}
					ids = Game.toIntArray(indexes);
					// Entries at -10 or below are headers (-10, -15, and -100-j for squad j). The
					// cursor starts on the first non-header entry, which may be a -1 (no leader)
					// or -2 (free slot) placeholder.
					for (int j = 0; j < ids.length; j++) {
						if (ids[j] > -10) {
							cursor = j;
							break;
						}
					}
					if (ids.length <= 1) {
						cursor = 0;
					}
					return true;
				} else if (kind == 60) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.drivers.length; i++) {
						Driver driver = GameData.drivers[i];
						if (driver.active != 0 && driver.squadIndex == -1 && driver.condition >= 0 && (targetId != 1 || driver.hasRole(4)) && (targetId != 2 || driver.hasRole(8)) && (!driver.hasRole(8) || BitFlags.isSet(GameData.state.values[6], 16))) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					// Sorted descending by rating plus 1,000,000 for role 4 and 100,000,000 for
					// favourites. This order holds only while ratings stay below 1,000,000.
					// Example: a favourite rated 50 (100000050) comes before a role-4 driver rated
					// 900 (1000900).
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							int k = GameData.drivers[ids[j - 1]].rating;
							if (GameData.drivers[ids[j - 1]].hasRole(4)) {
								k += 1000000;
							}
							if (GameData.drivers[ids[j - 1]].favorite) {
								k += 100000000;
							}
							int l = GameData.drivers[ids[j]].rating;
							if (GameData.drivers[ids[j]].hasRole(4)) {
								l += 1000000;
							}
							if (GameData.drivers[ids[j]].favorite) {
								l += 100000000;
							}
							if (k < l) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					int whatever = 0;
					int carCount = 0;
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] >= 0) {
							if (GameData.drivers[ids[i]].hasRole(4)) {
								carCount++;
							} else {
								whatever++;
							}
						}
					}
					values = new int[GameData.drivers.length];
					Vector indexes = new Vector();
					indexes.addElement(new Integer(5));
					indexes.addElement(new Integer(3));
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					// For targetId 0 the list is rebuilt into sections: -10 followed by role-4
					// drivers, then -15 followed by role-8 drivers. The cursor starts just after
					// the first header.
					if (targetId == 0) {
						if (carCount > 0) {
							indexes.addElement(new Integer(-10));
							for (int i = 0; i < ids.length; i++) {
								if (GameData.drivers[ids[i]].hasRole(4)) {
									indexes.addElement(new Integer(ids[i]));
								}
							}
						}
						if (whatever > 0) {
							indexes.addElement(new Integer(-15));
							for (int i = 0; i < ids.length; i++) {
								if (GameData.drivers[ids[i]].hasRole(8)) {
									indexes.addElement(new Integer(ids[i]));
								}
							}
						}
						ids = Game.toIntArray(indexes);
						cursor = 1;
					}
					if (!GameData.hasShownTip(206)) {
						if (whatever > 0) {
							GameData.showTip(206, String.valueOf(GameData.memberLimit()), null);
						}
					}
					if (!GameData.hasShownTip(203)) {
						if (!GameData.hasShownTip(256)) {
							String s = "";
							if (carCount > 0) {
								s = (new StringBuilder(String.valueOf(s))).append(formatCount("车手 <0>人", carCount)).toString();
							}
							if (whatever > 0) {
								if (carCount > 0) {
									s = (new StringBuilder(String.valueOf(s))).append("和").toString();
								}
								s = (new StringBuilder(String.valueOf(s))).append(formatCount("修理工 <0>人", whatever)).toString();
							}
							// For targetId 2 with no non-role-4 drivers found, tip 256 is shown
							// instead of 203, and 203 stays unshown.
							if (targetId == 2 && whatever == 0) {
								GameData.showTip(256, s, null);
								return true;
							}
							GameData.showTip(203, s, null);
						}
					}
					return true;
				} else if (kind == 22) {
					entries2 = new Vector();
					for (int i = 0; i < GameData.squads.length; i++) {
						for (int j = 0; j < GameData.squads[i].members.size(); j++) {
							int memberId = ((Integer) GameData.squads[i].members.elementAt(j)).intValue();
							int creatureIdx = entries2.size();
							// Members are laid out in pairs: the second of each pair is 12 to the
							// right and 8 up. Example: entry 3 sits at x = 20+12 = 32, y = -8.
							int x = creatureIdx / 2 * 20 + creatureIdx % 2 * 12;
							int y = creatureIdx % 2 * -8;
							entries2.addElement(new int[] { memberId, x, y });
						}
					}
					// Leaders follow the members, 20 apart, starting after ceil(members/2)
					// columns. Example: 3 members put the first leader at x = 60.
					int m = (entries2.size() + 1) / 2;
					int idx = 1;
					for (int i = 0; i < GameData.squads.length; i++) {
						if (GameData.squads[i].leaderId != -1) {
							entries2.addElement(new int[] { GameData.squads[i].leaderId, (m + idx) * 20, 0 });
							idx++;
						}
					}
					// Horizontal extent of the layout with 8 of margin on each side. At least one
					// member or leader must exist, or firstElement throws.
					ids = new int[] { ((int[]) entries2.firstElement())[1] - 8, ((int[]) entries2.lastElement())[1] + 8 };
					return true;
				} else if (kind == 23) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.drivers.length; i++) {
						Driver driver = GameData.drivers[i];
						if (driver.squadIndex == -1 && driver.hasRole(4) && driver.active != 0) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (GameData.drivers[ids[j - 1]].rating < GameData.drivers[ids[j]].rating) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
				} else if (kind == 33) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.drivers.length; i++) {
						Driver driver = GameData.drivers[i];
						if (driver.squadIndex == -1 && driver.hasRole(8) && driver.active != 0) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (GameData.drivers[ids[j - 1]].rating < GameData.drivers[ids[j]].rating) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
				} else if (kind == 34) {
					Squad team = GameData.squads[teamIndex];
					Vector found = new Vector();
					for (int i = 0; i < team.members.size(); i++) {
						int memberId = ((Integer) team.members.elementAt(i)).intValue();
						found.addElement(new Integer(memberId));
					}
					ids = Game.toIntArray(found);
				} else if (kind == 43) {
					Squad team = GameData.squads[teamIndex];
					Vector indexes = new Vector();
					indexes.addElement(new Integer(0));
					indexes.addElement(new Integer(3));
					indexes.addElement(new Integer(4));
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					if (team.leaderId == -1) {
						indexes.addElement(new Integer(-1));
					} else {
						indexes.addElement(new Integer(team.leaderId));
					}
					for (int i = 0; i < team.members.size(); i++) {
						indexes.addElement(team.members.elementAt(i));
					}
					if (team.members.size() < GameData.memberLimit()) {
						indexes.addElement(new Integer(-2));
					}
					ids = Game.toIntArray(indexes);
				} else if (kind == 31) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.parts.length; i++) {
						if (GameData.parts[i].owned == 1) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					Vector stored = new Vector();
					for (int i = 0; i < GameData.warehouse.length; i++) {
						if (GameData.warehouse[i].stored == 1) {
							stored.addElement(new Integer(i));
						}
					}
					counts = Game.toIntArray(stored);
					values = new int[2];
				} else if (kind == 32 || kind == 79) {
					int start = 0;
					// Expects ids to be non-empty. A leading -1 stays at position 0 and is left
					// out of both the sort and the grouping.
					if (ids[0] == -1) {
						start = 1;
					}
					for (int i = start; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							// Same ordering as the car list above, but with a factor of 100, so it
							// holds only while rank stays below 100.
							if (GameData.cars[ids[j - 1]].category * 100 - GameData.cars[ids[j - 1]].rank > GameData.cars[ids[j + 0]].category * 100 - GameData.cars[ids[j + 0]].rank) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					Vector groups = new Vector();
					Vector groupIds = new Vector();
					for (int i = 0; i < GameData.carCategories.length; i++) {
						Vector members = new Vector();
						for (int j = 0; j < ids.length; j++) {
							int k = ids[j];
							if (k == -1) {
								continue;
							}
							if (GameData.cars[k].category == i) {
								members.addElement(new Integer(k));
							}
						}
						if (members.size() > 0) {
							groupIds.addElement(new Integer(i));
							groups.addElement(Game.toIntArray(members));
						}
					}
					// Row 0 keeps the full list (including any leading -1), and rows 1.. hold one
					// category each. ids is reused for the category numbers, with -1 standing for
					// the full list.
					slots = new int[groups.size() + 1][];
					slots[0] = ids;
					ids = new int[groups.size() + 1];
					ids[0] = -1;
					for (int i = 0; i < groups.size(); i++) {
						ids[i + 1] = ((Integer) groupIds.elementAt(i)).intValue();
						slots[i + 1] = ((int[]) groups.elementAt(i));
					}
					for (int i = 0; i < slots[0].length; i++) {
						if (slots[0][i] == targetId) {
							cursor = i;
							break;
						}
					}
					values = new int[groups.size() + 1];
					focusState = new int[groups.size() + 1];
					// Group 0 starts on the row holding targetId. If targetId is absent, cursor
					// keeps its previous value. focusState[0] takes the scrollOffset left by
					// updateScroll.
					values[0] = cursor;
					updateScroll(slots[0].length, 5, values[0]);
					focusState[0] = scrollOffset;
				} else if (kind == 29) {
					Vector found = new Vector();
					for (int i = 0; i < GameData.trainees.length; i++) {
						Trainee trainee = GameData.trainees[i];
						if (trainee.state == 1 && trainee.ready == 1) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							int k = ids[j - 1];
							if (GameData.trainees[k].ready == 1) {
								k += 1000;
							}
							int l = ids[j];
							if (GameData.trainees[l].ready == 1) {
								l += 1000;
							}
							if (k > l) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					counts = new int[GameData.trainees.length];
				} else if (kind == 53) {
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					hoverIndex = 5;
				} else if (kind == 54 || kind == 52) {
					if (kind == 54 || kind == 55 || kind == 56) {
						Vector found = new Vector();
						for (int i = 0; i < GameData.creatures.length; i++) {
							// For kind 54 every creature index is listed, including null slots.
							// For kind 52 ids is left unchanged.
							if (kind == 54) {
								found.addElement(new Integer(i));
							}
						}
						ids = Game.toIntArray(found);
					}
				} else if (kind == 27) {
					counts = new int[GameData.industries.length];
				} else if (kind == 68) {
					Creature creature = GameData.squads[targetId].creature;
					Part part = creature.getPart();
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					ids = new int[3];
					counts = new int[ids.length];
					values = new int[2];
					values[0] = creature.bonus[0] + creature.bonus[1];
					values[0] += creature.bonus[2];
					// values[0] is the creature's added bonus over stats 0 to 2. values[1] is the
					// part's base for the creature's grade over the same stats.
					values[1] = part.getStat(creature.grade, 0) + part.getStat(creature.grade, 1);
					values[1] += part.getStat(creature.grade, 2);
				} else if (kind == 69) {
					Creature creature = GameData.squads[targetId].creature;
					buttons = new Picture[3];
					flags = new int[] { 2 };
					loadPictures(0);
					ids = new int[focusState.length];
					counts = new int[ids.length];
					values = new int[2];
					values[0] = 0;
					// focusState must already hold the chosen skill indexes. values[1] is 100 per
					// selected skill.
					for (int i = 0; i < focusState.length; i++) {
						values[0] += creature.skills[focusState[i]][3];
					}
					values[1] = focusState.length * 100;
				}
			}
		}
		return true;
	}

}
