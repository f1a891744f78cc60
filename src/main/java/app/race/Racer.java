/*
 * Simulates one racer on a track each tick: it picks speed and heading from a queue of corner
 * markers, changes lanes and overtakes, handles wall and racer collisions, times laps, turns
 * damage into tier loss and earnings, and fills the sprite layers drawn for it. setCarStats loads
 * attributes and power, setPosition places the racer and derives trackPos and progress, and
 * setSegment builds the markers that drive reads and move consumes. drive writes speed, heading,
 * velX/velY and lastDx/lastDy; collideRacers, avoidRacers and collideWalls adjust velocity and the
 * slide vector; move adds velocity to position. update reads lastDx/lastDy, turns pendingGain into
 * tier loss and then zeroes velocity, so drive has to set velocity again before the next move. All
 * racers share the static game, and the racers compared for lanes and collisions are the ones in
 * game.racerLists[1].
 */
package app.race;

import app.game.Game;
import app.cup.Car;
import app.cup.Driver;
import app.cup.Part;
import app.cup.Stage;
import app.cup.Team;
import app.management.RaceForm;
import ralrarex.android.anim.Easing;
import ralrarex.android.geometry.Geometry;
import ralrarex.android.math.Trig;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.TileSet;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Racer {

	/**
	 * Shared by all instances; each constructor overwrites it with Game.getInstance(), and every
	 * track, cup, driver and racer-list lookup goes through it.
	 */
	private static Game game;
	private static float scale = Trig.sqrt(1125.0F) / 2.23F;
	/**
	 * Band edges for speedBand: the band is the number of thresholds not above the speed, clamped
	 * to 1..7. Speed 5 passes 0, 2 and 4, so the band is 3, and drive then uses brakeFactors[2] =
	 * 0.08.
	 */
	private static final float[] speedThresholds = {0.0F, 2.0F, 4.0F, 7.0F, 10.0F, 13.0F, 16.0F};
	/**
	 * Indexed by speedBand() - 1 in drive as the share of accel applied per tick; the values fall
	 * as the band rises, so acceleration tapers at higher speeds.
	 */
	private static float[] brakeFactors = {0.3F, 0.15F, 0.08F, 0.016F, 0.013F, 0.01F, 0.008F};
	/**
	 * Index into game.drivers whose pendingCourse decides isBoosting; -1 (set by resetState) means
	 * no driver, so isBoosting is false and the boost caps and boost layers are not used.
	 */
	public int carIndex;
	public Squad squad;
	/**
	 * Degrees kept in 0..360 by drive. The direction of travel is heading + 45: drive sets dirX =
	 * sin(heading + 45) and dirY = -cos(heading + 45), and subtracts 45 when turning an aim vector
	 * into a wanted heading.
	 */
	public float heading;
	/**
	 * Distance per tick along dirX/dirY. drive moves it toward maxSpeed or a marker limit,
	 * collideWalls cuts it on steep hits, and getDisplaySpeed shows it times 9.8.
	 */
	public float speed;
	/**
	 * Top speed from computeSpeed(false) at setCarStats, which ignores the surface; the
	 * speed-assist curves in drive use it, capped at 16, to place their speed bands.
	 */
	public float power;
	public Creature stats;
	public int color;
	/**
	 * Set by setMode or by command 4. buildDrawList picks other figure frame sets in states 2 and
	 * 3 and draws nothing for kind 1 in state 4; isVisible is false only in state 1; update sets 4
	 * sixty ticks after finishing.
	 */
	public int state;
	/**
	 * timer, timerLimit, targetId and targetDelay form one timed target: setTarget installs an id
	 * with a limit, and update waits targetDelay ticks, then counts timer up to timerLimit and
	 * clears targetId to -1.
	 */
	public int timer;
	public int timerLimit;
	public int targetId;
	public int targetDelay;
	public int bonus;
	public int pendingTimer;
	public int pendingLimit;
	public int pendingId;
	public int drawCount;
	public int spriteX;
	public int spriteY;
	/**
	 * One entry per lap; move adds 50 per tick to the current lap while recording, splitting the
	 * tick at the line crossing. Its length is the lap count: reaching it sets completed and
	 * totalTime.
	 */
	public long[] lapTimes;
	public int lapIndex;
	public boolean started;
	public boolean recording;
	/**
	 * Distance along the race: totalLength times lapWraps plus trackOffset minus the track's
	 * startOffset, recomputed by updateTrackPosition. pickups entries are compared with it, and
	 * move's lap counting needs it to differ by more than 500.
	 */
	public float progress;
	public int finishDistance;
	public int slot;
	private int drawOverride;
	private int commandState;
	private int drawOffsetX;
	private int drawOffsetY;
	// lateral position across the track, 0 to 100
	private float trackPos;
	/**
	 * Distance from the lap start along the waypoints: the current waypoint's distance plus how
	 * far the racer is into it, clamped to that waypoint's length. gapTo compares it between
	 * racers.
	 */
	private float trackOffset;
	/**
	 * Index of the next waypoint gate the racer has not crossed; updateTrackPosition moves it past
	 * every gate already behind, wrapping to 0.
	 */
	private int waypointIndex;
	/**
	 * Laps counted by waypoint wraps, which feed progress. It is separate from lapIndex, which
	 * counts only start-line crossings in move.
	 */
	private int lapWraps;
	/**
	 * Unit vector across the track at the racer's spot: copied from the straight's normal, or
	 * blended on curved waypoints. Lane steering and avoidRacers push along it.
	 */
	private Vector3 laneNormal;
	/**
	 * Lateral goal in trackPos units, or -1 for none. Set through tryLane; cleared when trackPos
	 * passes it within 4, after 60 ticks of trying, or on contact in collideRacers.
	 */
	private int targetLane;
	private int laneTimer;
	/**
	 * Racer this one is trying to pass; while it is set, drive does not drift back toward
	 * laneEntry. Dropped once passed, when too far ahead, when it is no longer being caught, or on
	 * contact.
	 */
	private Racer rival;
	/**
	 * Counts down once per drive tick. Drift toward laneEntry waits until it reaches 0; setSegment
	 * resets it on straights with a delay that grows with the straight's length.
	 */
	private int overtakeTimer;
	private float progressAtLap;
	private int passCount;
	/**
	 * 0..100 position within the speed-assist band, flipped for a falling curve; buildDrawList
	 * checks whether it is under 30 to pick the animation of the passCount layer.
	 */
	private int brakeRatio;
	/**
	 * Wear in thousandths of a tier. Impacts, wall hits and driving add half of their amount here,
	 * and update turns each full 1000 into one tier of loss.
	 */
	private int pendingGain;
	private int startTier;
	/**
	 * Ticks spent boosting. getSpeedCap uses the boost caps until 5 ticks before the level's
	 * limit, and once past the limit drive clears the driver's pendingCourse, which ends the
	 * boost.
	 */
	private int boostTicks;
	public boolean finished;
	public int finishTicks;
	public int[] attributes;
	public Vector pickups;
	private int uid;
	private int pivotOffset;
	private float dirX;
	private float dirY;
	private int lastHeading;
	private int headingStreak;
	/**
	 * Ticks since crashing. move eases the camera for the first 20, and drive caps speed at 8 once
	 * it passes 20. The wreck in update sets it to 100.
	 */
	private int driftTicks;
	/**
	 * Catch-up allowance for aiControlled racers, starting at 1000. drive takes 15 per tick while
	 * they lead a player racer by 1 or 2 and restores 1000 after 200 ticks without that; at 0 the
	 * catch-up boost in computeSpeed and drive stops.
	 */
	private int cooldown;
	private int cooldownTicks;
	private int[] scratchInts;
	private int pendingCoins;
	/**
	 * Lowest tier projected so far by awardScore, starting at the tier in setCarStats; only
	 * projections below it earn anything.
	 */
	private int lastTier;
	/**
	 * Index of the track piece the racer's markers were built for; getSegmentIndex is the piece
	 * before it, the one being driven. Pieces of kind 0 are cast to Hero (a straight with edges)
	 * and kind 1 to Turret (a corner with turn and radius).
	 */
	private int segment;
	/**
	 * Lateral percentages for the line through a corner: laneEntry on the straight before it,
	 * laneMid between the two circles at the apex, laneExit on the straight after.
	 */
	private int laneEntry;
	private int laneMid;
	private int laneExit;
	private int frameCounter;
	private int smokeTicks;
	/**
	 * Queue of Body markers. move removes the front ones the racer has passed, and drive scans it
	 * for the first marker with flag 1 (path), 2 (brake) and 128 (speed limit).
	 */
	private Vector markers;
	/**
	 * Queue of int[] commands run at the start of each update; drive does nothing while any
	 * remain.
	 */
	private Vector commands;
	public int kind;
	/**
	 * Extra velocity from collisions and avoidance. drive adds it to velX/velY after steering and
	 * decays it each tick; collideWalls zeroes it on contact.
	 */
	private float slideX;
	private float slideY;
	/**
	 * Pressure counter 0..100: rises by 1 per drive tick while another racer is close ahead of a
	 * player racer, falls by 2 otherwise, and adds up to 0.3 accel and 0.6 top speed.
	 */
	private float blockTicks;
	/**
	 * Position at the start of the tick, reset by update and setPosition; move compares it with
	 * the new position to detect start-line crossings.
	 */
	private float startX;
	private float startY;
	private int[] upgrades;
	/**
	 * Per-piece turn speed caps from updateSpeedCaps: one array for normal driving and one
	 * computed with value + 100 for boosting. Entries for straights stay 0.
	 */
	private float[] speedCaps;
	private float[] boostSpeedCaps;
	private float[] hitInfo;
	/**
	 * Last velocity written by drive. update advances the walk frame only when it is non-zero and,
	 * for kind 0, picks the facing from it.
	 */
	private float lastDx;
	private float lastDy;
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public int direction;
	public int frame;
	public int tick;
	public int actionId;
	public int aiControlled;
	public int flags;
	public int squadIndex;
	public int rankSide;
	public int distance;
	public int lapFlash;
	public boolean crashed;
	public boolean completed;
	public int totalTime;
	public float cameraX;
	public float cameraY;
	public float camX;
	public float camY;
	public int tileX;
	public int tileY;
	public boolean marked;
	/**
	 * Ring buffer of recent positions written by recordPosition: 1 slot for kind 1, 4 otherwise,
	 * with recordCount capped at the length.
	 */
	private int recordIndex = 0;
	private int recordCount = 0;
	private float[][] recordBuffer = null;
	/**
	 * Ring of the last 10 heading vectors scaled by speed; update averages them, newest weighted
	 * most, to choose the drawn direction octant.
	 */
	private int sampleIndex = 0;
	private int sampleCount = 0;
	private float[][] sampleBuffer = null;
	/**
	 * Up to 10 draw layers of 9 ints each, filled by buildDrawList, with drawCount in use. [0]
	 * picks the sheet, [2] is a sort key from the screen row times 100 with small offsets, [3] the
	 * frame set, [4] the frame, [5]/[6] the screen position.
	 */
	public int[][] drawBuffer;
	private Vector3 scratchPoint;
	private int[] hitSegment;
	private float[] hitOffset;
	/**
	 * Total distance moved onto walls in the last collideWalls; it is added back to the remaining
	 * velocity when setting the new speed.
	 */
	private float hitLength;
	/**
	 * Circle data from setSegment or a replan: curveFront and curveBack hold x, z and radius of
	 * the incircle and the excircle, curvePoint the laneMid blend, curveNodes the in, apex and out
	 * points.
	 */
	private float[] curveFront;
	private float[] curveBack;
	private float[] curvePoint;
	private Vector3[] curveNodes;

	/**
	 * Leaves commands, markers and the buffers unallocated; readState or the kind/slot constructor
	 * supplies them before update or drive use them.
	 */
	public Racer() {
		drawBuffer = new int[10][9];
		scratchPoint = new Vector3();
		hitSegment = null;
		hitOffset = null;
		hitLength = 0.0F;
		curveFront = new float[3];
		curveBack = new float[3];
		curvePoint = new float[3];
		curveNodes = new Vector3[3];
		game = Game.getInstance();
		resetState();
	}

	/**
	 * Builds a fresh racer through init: resetState, a unique uid, mode 0 and new buffers.
	 */
	public Racer(int kind, int slot) {
		drawBuffer = new int[10][9];
		scratchPoint = new Vector3();
		hitSegment = null;
		hitOffset = null;
		hitLength = 0.0F;
		curveFront = new float[3];
		curveBack = new float[3];
		curvePoint = new float[3];
		curveNodes = new Vector3[3];
		game = Game.getInstance();
		init(kind, slot);
	}

	/**
	 * Surface under the racer: the first cell whose template has a surface returns it. Tag-1 cells
	 * instead return the team's roadType when their box is missing or the point is on the negative
	 * side of the box line, and are skipped otherwise. No match, or no cells, gives 1. A result of
	 * 2 changes collision sharing and slide decay.
	 */
	private int getSurface() {
		Cell[] cells = game.track.tilesAt(posX, posY);
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Cell cell = cells[i];
				Stage template = cell.getTemplate();
				if (template.surface != -1) {
					int surface = template.surface;
					if (template.tag != 1) {
						return surface;
					}
					// Current team of the cup chosen by progress.ints[25]; its roadType stands in
					// for the surface of tag-1 cells.
					Team team = game.cups[game.progress.ints[25]].currentTeam();
					int[] screen = Game.toScreen(cell.getColumn(), cell.getRow());
					// Subtype taken modulo the table length, so any subtype maps to an entry.
					int[] box = Game.collisionBoxes[cell.getSubtype() % Game.collisionBoxes.length];
					if (box == null) {
						return team.roadType;
					}
					if (Geometry.orientation((int) posX, (int) posY, screen[0] + box[0], screen[1] + box[1], screen[0] + box[2],
							screen[1] + box[3]) < 0) {
						return team.roadType;
					}
				}
			}
			return 1;
		}
		return 1;
	}

	/**
	 * Speed removed per braking tick: attribute 10 as hundredths, so 25 gives 0.25. Braking for
	 * markers uses 0.75 of it far out and the full step within 10 ticks.
	 */
	private float getBrakeStep() {
		return attributes[10] / 100.0F;
	}

	/**
	 * True when the corner on the current piece, or the corner before a straight, turns
	 * negatively, inverted on looped tracks; drive mirrors marker and drift lanes to 100 - lane
	 * when true.
	 */
	private boolean isReversed() {
		boolean reversed;
		if (game.track.pieces[segment].kind() == 1) {
			reversed = ((Turret) game.track.pieces[segment]).turn < 0;
		} else {
			reversed = ((Turret) game.track.pieces[(segment - 1 + game.track.pieces.length) % game.track.pieces.length]).turn < 0;
		}
		if (game.track.isLooped()) {
			reversed = !reversed;
		}
		return reversed;
	}

	/**
	 * For aiControlled racers: distance minus the lowest distance of any player racer in
	 * racerLists[1], so 3 against 1 gives 2. Player racers get 0. With no player racers lowest
	 * stays -1 and the result is distance + 1.
	 */
	private int getLeaderGap() {
		if (aiControlled != 0) {
			int lowest = -1;
			for (int i = 0; i < game.racerLists[1].size(); i++) {
				Racer other = (Racer) game.racerLists[1].elementAt(i);
				lowest = other.aiControlled == 0 && (lowest == -1 || lowest > other.distance) ? other.distance : lowest;
			}
			return distance - lowest;
		}
		return 0;
	}

	/**
	 * Collision radius: 10 when the piece being driven is piece 0, 12.4 elsewhere. Sums of two
	 * radii set the overlap and spacing distances.
	 */
	private float getRadius() {
		return getSegmentIndex() == 0 ? 10.0F : 12.4F;
	}

	/**
	 * Turn rate = cbrt(16 * cap * radius / 57) (Geometry.cbrt is a cube root): the speed at which
	 * drive's turn cap, cap * 16 / speed² degrees per tick (57 ~ 180/pi), follows a circle of this
	 * radius. Radius 57 and cap 1 give 2.52. Radius 0 gives 0. An infinite radius (ratio 0) or a
	 * NaN one returns 100.
	 */
	private static float computeTurnRate(float radius, float cap) {
		float ratio = 57.0F / radius;
		return ratio != 0.0F && !Float.isNaN(ratio) ? Geometry.cbrt(16.0F * cap / ratio) : 100.0F;
	}

	/**
	 * Grip is floored at 1 and taken as a percentage. Value 50 with grip 100 gives 100 × 10.5 /
	 * 100 + 0.5 = 11.0.
	 */
	private static float computeSpeedCap(int value, float grip) {
		return Game.max(grip, 1.0F) * (value * 2 / 10.0F + 0.5F) / 100.0F + 0.5F;
	}

	/**
	 * Only player racers that are not crashed, completed or finished take wear. Impact 2 gives 800
	 * thousandths: 400 go to pendingGain and awardScore sees 800, less than one whole tier.
	 */
	private void addImpactWear(float impact) {
		if (aiControlled == 0 && !crashed && !completed && !finished && impact > 0.0F) {
			int amount = (int) (0.4F * impact * 1000.0F);
			pendingGain += amount / 2;
			awardScore(amount, 1);
		}
	}

	/**
	 * A lane of -1 is always accepted and clears the target; any other lane must pass isLaneFree.
	 * Acceptance restarts laneTimer and stores target, which may be null, as the rival.
	 */
	private boolean tryLane(int lane, Racer target) {
		boolean accepted;
		if (lane != -1 && !isLaneFree(lane)) {
			accepted = false;
		} else {
			targetLane = lane;
			laneTimer = 0;
			rival = target;
			accepted = true;
		}
		return accepted;
	}

	/**
	 * Tries the lane 40 past the other racer on the far side from this one, then the mirror lane;
	 * each must be within 14..86 and free. Other at 40 and self at 60: 0 is refused, then 80 is
	 * tried. Other at 50 and self at 70: 10 and 90 are both out of range, so the result is false.
	 */
	private boolean tryOvertake(Racer other) {
		int side;
		if (trackPos > other.trackPos) {
			side = -1;
		} else {
			side = 1;
		}
		int first = (int) (other.trackPos + side * 40.0F);
		float lane;
		if (14 <= first && first <= 86 && isLaneFree(first)) {
			lane = first;
		} else {
			int second = (int) (-side * 40.0F + other.trackPos);
			if (14 <= second && second <= 86 && isLaneFree(second)) {
				lane = second;
			} else {
				lane = Float.NaN;
			}
		}
		boolean moved;
		if (Float.isNaN(lane)) {
			moved = false;
		} else {
			tryLane((int) lane, other);
			moved = true;
		}
		return moved;
	}

	/**
	 * Signed distance along the lap to the other racer, wrapped to the nearer way round. Total
	 * length 1000, self at 950, other at 50: -900 becomes +100, so the other is 100 ahead.
	 */
	private float gapTo(Racer other) {
		float gap = other.trackOffset - trackOffset;
		if (gap > game.track.totalLength / 2.0F) {
			gap -= game.track.totalLength;
		}
		return gap < -game.track.totalLength / 2.0F ? gap + game.track.totalLength : gap;
	}

	/**
	 * With collectAll false, returns true at the first cell flagged 32; with collectAll true,
	 * keeps scanning and returns whether any such cell was seen. In both modes a tag-1 cell whose
	 * box is missing, or with the point on the negative side of its line, returns false at once,
	 * even after a flagged cell.
	 */
	private boolean isBlocked(boolean collectAll) {
		Cell[] cells = game.track.tilesAt(posX, posY);
		if (cells != null) {
			boolean found = false;
			for (int i = 0; i < cells.length; i++) {
				Cell cell = cells[i];
				if (cell != null) {
					Stage template = cell.getTemplate();
					if ((template == null ? -1 : template.tag) == 1) {
						int[] screen = Game.toScreen(cell.getColumn(), cell.getRow());
						int[] box = Game.collisionBoxes[cell.getSubtype() % Game.collisionBoxes.length];
						if (box == null) {
							return false;
						}
						if (Geometry.orientation((int) posX, (int) posY, screen[0] + box[0], screen[1] + box[1], screen[0] + box[2],
								screen[1] + box[3]) < 0) {
							return false;
						}
					}
					if (cell.hasFlag(32)) {
						if (!collectAll) {
							return true;
						}
						found = true;
					}
				}
			}
			return collectAll ? found : false;
		}
		return false;
	}

	/**
	 * resetState comes first and allocBuffers last, because allocBuffers sizes the record buffer
	 * from kind, which must already be set.
	 */
	private void init(int kind, int slot) {
		resetState();
		if (game.progress != null) {
			// The racer takes the current counter as uid; the counter is then advanced, wrapping
			// below Integer.MAX_VALUE, until no racer in game.racers holds that value, leaving it
			// ready for the next racer.
			uid = game.progress.ints[12];
			boolean unique;
			do {
				game.progress.ints[12] = (game.progress.ints[12] + 1) % Integer.MAX_VALUE;
				unique = true;
				for (int i = 0; i < game.racers.size() && unique; i++) {
					if (((Racer) game.racers.elementAt(i)).uid == game.progress.ints[12]) {
						unique = false;
					}
				}
			} while (!unique);
		}
		this.slot = slot;
		targetId = -1;
		pendingId = -1;
		this.kind = kind;
		drawOverride = -1;
		direction = 2;
		commands = new Vector();
		commandState = -1;
		actionId = -1;
		rankSide = -1;
		setMode(0);
		allocBuffers();
	}

	/**
	 * Near an edge (trackPos under 10 or over 90) on a flagged cell, any lane is accepted.
	 * Otherwise every other unfinished racer whose trackPos lies in the band swept toward the
	 * lane, extended 40 beyond it, is checked for a clash along the track.
	 */
	private boolean isLaneFree(int lane) {
		if ((trackPos < 10.0F || 90.0F < trackPos) && isBlocked(true)) {
			return true;
		}
		float upper;
		float lower;
		// Moving to lane 30 from 60 scans 60 down to -10; moving to lane 70 from 40 scans 40 up to
		// 110.
		if (lane < trackPos) {
			upper = trackPos;
			lower = lane - 40;
		} else {
			lower = trackPos;
			upper = lane + 40;
		}
		for (int i = 0; i < game.racerLists[1].size(); i++) {
			Racer other = (Racer) game.racerLists[1].elementAt(i);
			if (other != this && !other.finished) {
				float diff = other.trackPos - trackPos;
				// Racers within 20 laterally are passed over; only those further across are
				// checked against the gap window.
				if (!(other.trackPos < lower) && !(upper < other.trackPos)) {
					float abs = Math.abs(diff);
					float speedDiff = speed - other.speed;
					int margin = 10;
					if (isBlocked(true)) {
						margin = 0;
					}
					// The window is the two radii plus margin, narrowed by 5 per unit of closing
					// speed. With both radii 12.4, margin 10 and equal speeds, a racer up to 34.8
					// ahead, or less than 34.8 behind, blocks the lane. The margin is 0 on flagged
					// cells.
					float gap = gapTo(other);
					if (gap < 0.0F) {
						if (!(abs <= 20.0F)) {
							float radius = getRadius();
							if (-(other.getRadius() + radius) - margin + speedDiff * 5.0F <= gap) {
								return false;
							}
						}
					} else if (!(abs <= 20.0F)) {
						float radius = getRadius();
						if (gap <= other.getRadius() + radius + margin - speedDiff * 5.0F) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Boost caps apply only while boosting and while boostTicks is more than 5 below the level's
	 * limit, so corner caps return to normal just before the boost ends.
	 */
	private float getSpeedCap(int index) {
		return isBoosting() && boostTicks < Driver.levelTable[game.drivers[carIndex].lastCourse][7] - 5 ? boostSpeedCaps[index] : speedCaps[index];
	}

	/**
	 * Expired pending and target ids are cleared first, so an expired id cannot keep out a new
	 * one. Game.hasPriority then decides whether id replaces targetId, and a replacement restarts
	 * the timer with no delay.
	 */
	private void setTarget(int id, int limit) {
		if (pendingTimer >= pendingLimit) {
			pendingId = -1;
		}
		if (timer >= timerLimit) {
			targetId = -1;
		}
		if (Game.hasPriority(id, targetId)) {
			targetId = id;
			timerLimit = limit;
			timer = 0;
			targetDelay = 0;
		}
	}

	/**
	 * amount is in thousandths of tier. Only the amount's whole units count here (amount / 1000),
	 * so anything under 1000 earns nothing. Earnings accrue only when the projected tier falls
	 * below lastTier.
	 */
	private void awardScore(int amount, int reason) {
		if (amount > 0) {
			int remaining = Game.max(stats.tier - amount / 1000, 0);
			if (remaining < lastTier) {
				// Integer order matters: the tier-per-stat quotient is truncated before the
				// interpolated multiplier is applied.
				int gain = (lastTier - remaining) * 10000 / stats.computeStat(3, true, true)
						* Easing.interpolate(200, 100, stats.computeStat(3, true, true), remaining, 0) / 100;
				// Squad strength above 50 counts half, then 100 is added: 70 gives 60 and a 160
				// percent multiplier.
				int roll = squad.getStrength(10);
				if (roll > 50) {
					roll = (roll - 50) / 2 + 50;
				}
				roll += 100;
				int scaled = gain * roll / 100 * attributes[7] / 100;
				// Earnings drop to 75 percent when both ints[26] and ints[28] are not -1, then
				// scale by 350/100/2, so 100 becomes 175. pendingCoins grows by three times the
				// earned amount.
				int earned = (game.progress.ints[26] != -1 && game.progress.ints[28] != -1 ? scaled * 75 / 100 : scaled) * 350 / 100 / 2;
				pendingCoins += earned * 300 / 100;
				stats.analysis = earned + stats.analysis;
				lastTier = remaining;
			}
		}
		// Reason 100 comes from passing a pickup in update. Pending coins are redeemed, plus
		// Game.random(2).
		if (reason == 100) {
			// Pending coins pass through the model's computeCappedValue first; when the result is
			// 0, nothing is paid and pendingCoins is kept.
			int coins = stats.getModel().computeCappedValue(pendingCoins);
			if (coins > 0) {
				int total = coins + Game.random(2);
				startTarget(6, 60);
				bonus = total;
				game.progress.ints[36] += total;
				pendingCoins = 0;
				game.announceBonus(total);
			}
		}
	}

	/**
	 * Only these ids go back to -1 and laneNormal is recreated; every other field keeps its value
	 * until init or allocBuffers.
	 */
	private void resetState() {
		drawOverride = -1;
		targetId = -1;
		pendingId = -1;
		commandState = -1;
		carIndex = -1;
		totalTime = -1;
		rankSide = -1;
		laneNormal = new Vector3();
	}

	/**
	 * Resets per-race motion state. recordPosition runs after recordBuffer is allocated because it
	 * writes into it.
	 */
	private void allocBuffers() {
		if (kind == 1) {
			recordBuffer = new float[1][2];
		} else {
			recordBuffer = new float[4][2];
		}
		recordIndex = 0;
		recordCount = 0;
		recordPosition();
		sampleBuffer = new float[10][2];
		sampleIndex = 0;
		sampleCount = 0;
		cooldown = 1000;
		cooldownTicks = 0;
		distance = -1;
		segment = 0;
		markers = new Vector();
		targetLane = -1;
		laneTimer = 0;
		crashed = false;
		completed = false;
		lastHeading = direction;
		headingStreak = 0;
		finished = false;
		finishTicks = 0;
		pendingGain = 0;
		overtakeTimer = Game.random(20);
	}

	/**
	 * Runs commands from the front until one blocks. Type 4 sets the mode (through setMode) or the
	 * raw state and moves on; 5 stops and makes update return false; 6 waits; 8 becomes a timed
	 * target through queueCommand; other types are dropped. An empty queue returns true.
	 */
	private boolean runCommands() {
		while (commands.size() > 0) {
			commandState = 1;
			try {
				int[] command;
				if (commands.size() == 0) {
					command = null;
				} else {
					command = (int[]) commands.firstElement();
				}
				switch (command[0]) {
					case 4:
						if (command[2] == 1) {
							setMode(command[1]);
						} else {
							state = command[1];
						}
						if (commands.size() > 0) {
							commands.removeElementAt(0);
						}
						continue;
					case 5:
						return false;
					case 6:
						if (command[2] == 1) {
							frame = 0;
						}
						// Type 6 holds for its count: [6, 3, 1] resets frame on each call, blocks
						// two updates, and on the third is removed so the next command runs in the
						// same call.
						command[1]--;
						if (command[1] <= 0) {
							commands.removeElementAt(0);
							continue;
						}
						break;
					case 8:
						queueCommand(command[1], command[2], command[3]);
						commands.removeElementAt(0);
						continue;
					default:
						commands.removeElementAt(0);
						continue;
				}
			} finally {
				// Reset in finally, so commandState is -1 outside this loop even when a command
				// throws.
				commandState = -1;
			}
			return true;
		}
		return true;
	}

	/**
	 * Collision centre 6 units above posY, used for racer-to-racer distances.
	 */
	private float getBodyY() {
		return posY - 6.0F;
	}

	/**
	 * Index of the piece before segment, wrapping: segment 0 gives the last piece.
	 */
	private int getSegmentIndex() {
		return (segment - 1 + game.track.pieces.length) % game.track.pieces.length;
	}

	/**
	 * Advances waypoints, then derives trackPos from a neighbouring straight, trackOffset and
	 * laneNormal from the current waypoint, and progress from laps, and finally clears a reached
	 * or stale targetLane.
	 */
	private void updateTrackPosition() {
		if (game.track != null) {
			// Kept to detect when trackPos crosses targetLane during this update.
			float previousPos = trackPos;
			while (true) {
				Equipment waypoint = game.track.waypoints[waypointIndex];
				float x0 = waypoint.gatePoint.getX();
				float z0 = waypoint.gatePoint.getZ();
				float x1 = waypoint.gatePoint.getX() + waypoint.gateDirection.getX();
				float z1 = waypoint.gatePoint.getZ();
				// Advances past each waypoint gate (the line from gatePoint along gateDirection) the
				// racer is on or beyond. Wrapping to waypoint 0 counts a lap in lapWraps.
				if (Geometry.dotProductAt(x0, z0, x1, waypoint.gateDirection.getZ() + z1, posX, posY) < 0.0F) {
					break;
				}
				waypointIndex = (waypointIndex + 1) % game.track.waypoints.length;
				if (waypointIndex == 0) {
					lapWraps++;
				}
			}
			// Corners are measured against the straight before or after them, because only
			// straights carry the width and edges used for trackPos.
			int index = getSegmentIndex();
			Hero straight;
			if (game.track.pieces[index].kind() == 0) {
				straight = (Hero) game.track.pieces[index];
			} else {
				Turret corner = (Turret) game.track.pieces[index];
				Vector3 from = corner.edge0Point;
				Vector3 to = corner.edge1Point;
				if (corner.usesEdge1()) {
					from = corner.edge1Point;
					to = corner.edge0Point;
				}
				float fromX = from.getX();
				float fromZ = from.getZ();
				float normalX = -(to.getZ() - from.getZ());
				float normalZ = to.getX() - from.getX();
				// On a corner, the side of the corner's edge normal picks which neighbouring
				// straight to measure against. The normal flips for a negative turn.
				if (corner.turn < 0) {
					normalX = -1.0F * normalX;
					normalZ *= -1.0F;
				}
				if (Geometry.dotProductAt(fromX, fromZ, normalX + fromX, normalZ + fromZ, posX, posY) >= 0.0F) {
					straight = (Hero) game.track.pieces[(index + 1) % game.track.pieces.length];
				} else {
					straight = (Hero) game.track.pieces[(index - 1 + game.track.pieces.length) % game.track.pieces.length];
				}
			}
			Vector3 edge = straight.edge1[0];
			// Lateral position over the straight's width: a projection of 0 gives 100, a full
			// width gives 0. Positions off the track fall outside 0..100.
			trackPos = 100.0F - Geometry.dotProductAt(edge.getX(), edge.getZ(), edge.getX() - straight.normal.getX(),
					edge.getZ() - straight.normal.getZ(), posX, posY) * 100.0F / straight.width;
			// Only read on straight waypoints, where the previous waypoint's gate is the line the
			// racer's distance is measured along.
			Equipment previous = game.track.waypoints[(waypointIndex - 1 + game.track.waypoints.length) % game.track.waypoints.length];
			Equipment current = game.track.waypoints[waypointIndex];
			trackOffset = current.distance;
			if (current.hasCornerPoint()) {
				Vector3 offset = new Vector3(posX - current.cornerPoint.getX(), posY - current.cornerPoint.getZ());
				offset.normalize();
				float angle = Geometry.angleBetween(current.fromAxis.getX(), current.fromAxis.getZ(), offset.getX(), offset.getZ());
				if (angle > 180.0F) {
					angle -= 360.0F;
				}
				float span = current.sweep;
				if (span < 0.0F) {
					span *= -1.0F;
					angle *= -1.0F;
				}
				// The offset on a curved waypoint grows with the swept angle, clamped to 0..length.
				// The lane normal is blended from fromNormal to toNormal by the same 0..100 ratio
				// and renormalized.
				trackOffset += Game.clamp(current.length * angle / span, 0.0F, current.length);
				float ratio = Game.clamp(angle * 100.0F / span, 0.0F, 100.0F);
				float normalX = current.fromNormal.getX() * (100.0F - ratio) + current.toNormal.getX() * ratio;
				float normalZ = current.fromNormal.getZ() * (100.0F - ratio);
				laneNormal.set(normalX, 0.0F, ratio * current.toNormal.getZ() + normalZ);
				laneNormal.normalize();
			} else {
				Vector3 origin = previous.gatePoint;
				Vector3 along = previous.gateDirection;
				float perpX = -along.getZ() * 2.0F;
				float perpZ = along.getX() / 2.0F;
				// Foot of the racer on the previous gate's line; its distance along that line,
				// clamped to the waypoint's length, is added to the waypoint's start distance.
				Vector3 foot = Geometry.lineIntersection(origin.getX(), origin.getZ(), origin.getX() + along.getX(),
						origin.getZ() + along.getZ(), posX, posY, perpX + posX, perpZ + posY);
				float distanceAlong = Geometry.dotProductAt(origin.getX(), origin.getZ(), origin.getX() + along.getX(),
						origin.getZ() + along.getZ(), foot.getX(), foot.getZ());
				trackOffset = Game.clamp(distanceAlong, 0.0F, current.length) + trackOffset;
				laneNormal.copyFrom(straight.normal);
			}
			// totalLength 1000, lapWraps 1, trackOffset 300 and startOffset 100 give progress
			// 1200.
			progress = game.track.totalLength * lapWraps + trackOffset - game.track.startOffset;
			// The target counts as reached when trackPos moved across it in this update, with 4
			// units of slack on the far side.
			if (targetLane != -1) {
				if (previousPos <= targetLane && targetLane <= trackPos + 4.0F) {
					targetLane = -1;
				} else if (targetLane <= previousPos && trackPos - 4.0F <= targetLane) {
					targetLane = -1;
				}
				if (targetLane != -1 && ++laneTimer >= 60) {
					targetLane = -1;
				}
				if (targetLane == -1) {
					laneTimer = 0;
				}
			}
		}
	}

	/**
	 * Attribute 2 plus its bonus, +100 while boosting, through computeSpeedCap with the surface
	 * grip; drive and the marker code use it as the turn-rate cap.
	 */
	private float getTargetSpeed() {
		int value = attributes[2] + stats.bonus[2];
		return computeSpeedCap(isBoosting() ? value + 100 : value, getFollowFactor());
	}

	/**
	 * Grip comes from the first cell with a surface: stat surface + 11, or team roadType + 11
	 * for tag-1 cells. A tag-1 cell with the point on the non-negative side of its box line is
	 * skipped. Grip is floored at 50 and has its excess over 100 halved, so 140 gives 120. Off the
	 * grid it is 100.
	 */
	private float getFollowFactor() {
		Cell[] cells = game.track.tilesAt(posX, posY);
		if (cells != null) {
			int i = 0;
			int grip;
			while (true) {
				if (i >= cells.length) {
					grip = 100;
					break;
				}
				Cell cell = cells[i];
				Stage template = cell.getTemplate();
				if (template.surface != -1) {
					int surface = template.surface;
					if (template.tag != 1) {
						grip = stats.computeStat(surface + 11, true, true);
						break;
					}
					Team team = game.cups[game.progress.ints[25]].currentTeam();
					int[] screen = Game.toScreen(cell.getColumn(), cell.getRow());
					int[] box = Game.collisionBoxes[cell.getSubtype() % Game.collisionBoxes.length];
					if (box == null) {
						grip = stats.computeStat(team.roadType + 11, true, true);
						break;
					}
					if (Geometry.orientation((int) posX, (int) posY, screen[0] + box[0], screen[1] + box[1], screen[0] + box[2],
							screen[1] + box[3]) < 0) {
						grip = stats.computeStat(team.roadType + 11, true, true);
						break;
					}
				}
				i++;
			}
			if (grip < 50) {
				grip = 50;
			}
			return Game.max(grip > 100 ? (grip - 100) / 2 + 100 : grip, 1);
		}
		return 100.0F;
	}

	/**
	 * With useSurface false, as in setCarStats, grip is 100. A leader gap of 1 adds the full
	 * catch-up, 2 adds half, wider adds none; rankSide 0 or 1 raises it to at least full or half.
	 * A gap of -1 subtracts half. Total 50 with grip 100 gives 100 × 3.667 / 100 + 6 ≈ 9.67.
	 */
	public final float computeSpeed(boolean useSurface) {
		float grip = 100.0F;
		if (useSurface) {
			grip = getFollowFactor();
		}
		int value = attributes[0] + stats.bonus[0];
		// Catch-up amount by team roadType: 20, 40, or 60 for 2 and above. A negative one gives
		// none.
		int roadType = game.cups[game.progress.ints[25]].currentTeam().roadType;
		float catchUp;
		if (roadType == 0) {
			catchUp = 20.0F;
		} else if (roadType == 1) {
			catchUp = 40.0F;
		} else if (roadType >= 2) {
			catchUp = 60.0F;
		} else {
			catchUp = 0.0F;
		}
		int gap = getLeaderGap();
		float boost;
		if (gap > 0 && cooldown > 0) {
			if (gap == 1) {
				boost = catchUp / 1.0F;
			} else if (gap == 2) {
				boost = catchUp / 2.0F;
			} else {
				boost = 0.0F;
			}
			if (rankSide == 0) {
				boost = Game.max(boost, catchUp / 1.0F);
			} else if (rankSide == 1) {
				boost = Game.max(boost, catchUp / 2.0F);
			}
		} else {
			boost = 0.0F;
		}
		// The cast truncates the sum: value 50 with catchUp 20 and gap -1 gives 40.
		int adjusted = (int) (value + (gap == -1 ? -catchUp / 2.0F : boost));
		int total = isBoosting() ? adjusted + 100 : adjusted;
		return Game.max(grip, 1.0F) * (total * 2 / 60.0F + 2.0F) / 100.0F + 6.0F;
	}

	/**
	 * Fills the per-piece corner caps. Each corner starts at the turn rate of its radius. If the
	 * next corner, two pieces on, is slower, the cap is lowered in 0.2 steps until braking from it
	 * to the next rate, at 0.75 of the brake step, fits in the straight between the two arcs.
	 */
	public final void updateSpeedCaps() {
		Team team = game.cups[game.progress.ints[25]].currentTeam();
		this.speedCaps = new float[game.track.pieces.length];
		boostSpeedCaps = new float[game.track.pieces.length];
		for (int pass = 0; pass < 2; pass++) {
			// The boost pass runs for player racers, or for aiControlled ones whose driver has an
			// active course; otherwise boostSpeedCaps stays all 0.
			if (pass != 1 || aiControlled == 0 || game.drivers[carIndex].activeCourse != -1) {
				float[] ranges = this.speedCaps;
				if (pass == 1) {
					ranges = boostSpeedCaps;
				}
				int value = attributes[2] + stats.bonus[2];
				// Uses the raw attribute at team.roadType + 11 as grip, not the surface value.
				float grip = attributes[team.roadType + 11];
				if (pass == 1) {
					value += 100;
				}
				float cap = computeSpeedCap(value, grip);
				pieceLoop:
				for (int i = 0; i < game.track.pieces.length; i++) {
					if (game.track.pieces[i].kind() == 1) {
						Turret corner = (Turret) game.track.pieces[i];
						Hero straight = (Hero) game.track.pieces[(i + 1) % game.track.pieces.length];
						Turret nextCorner = (Turret) game.track.pieces[(i + 2) % game.track.pieces.length];
						ranges[i] = computeTurnRate(corner.radius, cap);
						float nextRate = computeTurnRate(nextCorner.radius, cap);
						if (!(ranges[i] <= nextRate)) {
							float x0 = corner.centerX + straight.normal.getX() * corner.radius;
							float z0 = corner.centerZ + straight.normal.getZ() * corner.radius;
							float x1 = nextCorner.centerX + straight.normal.getX() * nextCorner.radius;
							float anchorZ = nextCorner.centerZ;
							float axisZ = straight.normal.getZ();
							float z1 = anchorZ + nextCorner.radius * axisZ;
							float dx = x1 - x0;
							float dz = z1 - z0;
							float length = Trig.sqrt(dx * dx + dz * dz);
							float[] dir = Game.directions[straight.direction];
							float side = Geometry.dotProductAt(x0, z0, dir[0] + x0, dir[1] + z0, x1, z1);
							// A negative side skips the loop and instead caps the range with the
							// turn rate at side + radius, but only if that rate is at least 10.
							if (!(side < 0.0F)) {
								// Each trial sums the per-tick speeds while braking from the cap
								// down to nextRate; if that total is less than the straight's
								// length, the cap fits and the next piece is taken.
								float step = getBrakeStep() * 0.75F;
								while (true) {
									float rate = ranges[i];
									float remaining = length;
									for (; length > 0.0F && rate > nextRate; rate -= step) {
										remaining -= rate;
									}
									if (remaining > 0.0F) {
										continue pieceLoop;
									}
									ranges[i] -= 0.2F;
								}
							}
							float rate = computeTurnRate(side + corner.radius, getTargetSpeed());
							if (rate >= 10.0F) {
								ranges[i] = Game.min(rate, ranges[i]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Also restarts the record ring at the new point and recomputes trackPos and progress, so a
	 * racer placed mid-track gets its lap position at once.
	 */
	public final void setPosition(float x, float y, int dir) {
		this.posX = x;
		this.posY = y;
		this.direction = dir;
		startX = this.posX;
		startY = this.posY;
		lastHeading = this.direction;
		headingStreak = 0;
		recordIndex = 0;
		recordCount = 0;
		recordPosition();
		updateTrackPosition();
	}

	/**
	 * Resets frame and actionId, so the new mode's animation starts from its first frame.
	 */
	public final void setMode(int mode) {
		frame = 0;
		actionId = -1;
		state = mode;
	}

	/**
	 * Fills drawBuffer from layer 0 and stores the layer count in drawCount. Kinds other than 1
	 * draw a figure with an optional held-item icon and set spriteX/spriteY from the frame; kind 1
	 * draws a car from several layers, or the finish animation once finished.
	 */
	public final void buildDrawList(int offsetX, int offsetY) {
		int count = 1;
		this.drawOffsetX = offsetX;
		this.drawOffsetY = offsetY;
		int baseX = this.tileX;
		int baseY = tileY;
		int[] main = drawBuffer[0];
		main[1] = -1;
		main[5] = baseX + offsetX;
		main[6] = baseY + offsetY - pivotOffset;
		main[0] = 1;
		// Sort key from the screen row times 100; the other layers add small offsets such as -1,
		// +3 or +2000 to sit just below or above it.
		main[2] = (baseY + offsetY - pivotOffset) * 100;
		main[3] = 1;
		main[4] = frame;
		main[8] = -1;
		if (kind != 1) {
			Driver driver = getDriver();
			if (drawOverride != -1) {
				main[3] = drawOverride;
			}
			Squad held = game.squads[squadIndex];
			if (state == 3 && driver.hasFlag(8)) {
				main[3] = 8;
			}
			if (state == 2) {
				// Squad modes 1, 2, 3, 5 and 6 with a non-negative timer use frame set 15 at the
				// squad's timer; every other case uses frame set 14.
				if (held.mode != 1 && held.mode != 2 && held.mode != 6 && held.mode != 5 && held.mode != 3 || held.timer < 0) {
					main[3] = 14;
				} else {
					main[3] = 15;
					main[4] = held.timer;
				}
				// Modes 6, 5 and 3 add an icon layer 8 left and 16 up: the car part's typeIndex,
				// frame 31, or the trainee's frame.
				if (held.mode == 6 || held.mode == 5 || held.mode == 3) {
					System.arraycopy(drawBuffer[0], 0, drawBuffer[1], 0, drawBuffer[0].length);
					drawBuffer[1][0] = 6;
					drawBuffer[1][3] = 8;
					if (held.mode == 6) {
						drawBuffer[1][4] = game.cars[held.partIndex].typeIndex;
					} else if (held.mode == 5) {
						drawBuffer[1][4] = 31;
					} else if (held.mode == 3) {
						drawBuffer[1][4] = game.trainees[held.researchIndex].getFrame();
					}
					drawBuffer[1][1] = squadIndex;
					drawBuffer[1][5] -= 8;
					drawBuffer[1][6] -= 16;
					if (held.mode == 6) {
						int[] layer = drawBuffer[1];
						int y = layer[6];
						// Part icons keep their place: no per-icon offset exists in the data.
						layer[6] = y;
					} else if (held.mode == 5) {
						if (drawBuffer[1][4] == 31) {
							drawBuffer[1][6] += 2;
						}
					} else if (game.trainees[held.researchIndex].events.length > 0 && game.trainees[held.researchIndex].events[0][0] == 9) {
						int[] layer = drawBuffer[1];
						int y = layer[6];
						// Part icons keep their place: no per-icon offset exists in the data.
						layer[6] = y;
					} else if (drawBuffer[1][4] == 31) {
						drawBuffer[1][6] += 2;
					}
					// The icon's side and depth follow the figure's direction; with driver flag 8
					// only directions 3 and 1 move it, the first behind the figure and the second
					// in front.
					if (driver.hasFlag(8)) {
						if (direction == 3) {
							drawBuffer[1][5] += Game.facingOffsets[direction][0] * 11;
							drawBuffer[1][6] -= 6;
							drawBuffer[1][2] = main[2] - 1;
						} else if (direction == 1) {
							drawBuffer[1][5] += Game.facingOffsets[direction][0] * 11;
							drawBuffer[1][6] -= 2;
							drawBuffer[1][2] = main[2] + 2000;
						}
					} else {
						drawBuffer[1][5] += Game.facingOffsets[direction][0] * 11;
						drawBuffer[1][6] += 2;
						drawBuffer[1][2] = main[2] + 2000;
					}
					drawBuffer[1][8] = 1;
					count = 1 + 1;
				}
			}
			// Frame set 14 pairs two frames per direction, alternating every interval frames;
			// other sets loop over their frame count.
			if (main[3] == 14) {
				main[4] = direction * 2 + main[4] / Game.intervals[main[3]][1] % 2;
			} else {
				main[4] = main[4] / Game.intervals[main[3]][1] % game.figureSheet.frames[main[3]].frameCount();
			}
			// The sprite anchor is the centre of the first part of type 0 or 1, raised 6.
			int[][] parts = game.figureSheet.frames[main[3]].getFrames(main[4]);
			for (int i = 0; i < parts.length; i++) {
				int[] part = parts[i];
				int type = part[1];
				if (type == 0 || type == 1) {
					spriteX = main[5] - offsetX + part[6] + part[4] / 2;
					spriteY = main[6] - offsetY + part[7] + part[5] / 2 - 6;
					break;
				}
			}
		} else {
			Part part = getPart();
			Squad held = game.squads[squadIndex];
			// Nothing is drawn off-track while a mode 1 or 2 squad is past its limit.
			if (game.track == null && (held.mode == 1 || held.mode == 2) && held.progress > held.limit) {
				drawCount = 0;
				return;
			}
			if (state == 4) {
				drawCount = 0;
				return;
			}
			// Finished cars show frame set 55 from finishTicks 8 on, and frame set 54 animated at
			// half the tick rate while it has frames, 12 higher and drawn above; both can show at
			// once.
			if (finished) {
				count = 0;
				if (finishTicks / 2 >= 4) {
					drawBuffer[0][0] = 6;
					drawBuffer[0][3] = 55;
					drawBuffer[0][4] = 0;
					count = 0 + 1;
				}
				if (finishTicks / 2 < game.icons.frames[54].frameCount()) {
					if (count > 0) {
						System.arraycopy(drawBuffer[0], 0, drawBuffer[1], 0, drawBuffer[0].length);
					}
					drawBuffer[count][0] = 6;
					drawBuffer[count][3] = 54;
					drawBuffer[count][4] = finishTicks / 2;
					drawBuffer[count][2] += 100;
					drawBuffer[count][6] -= 12;
					count++;
				}
			} else {
				// Layer 0 is the body at frame direction; layer 1, sorted just below it,
				// alternates frames d and d + 8; layer 2 has sort key 0.
				main[0] = 2;
				main[3] = 0;
				main[4] = direction;
				// The blink interval in frames falls with speed: speed 7 gives 2, so layer 1
				// switches every 2 frames.
				int blink = 4;
				if (speed >= 8.0F) {
					blink = 1;
				} else if (speed >= 6.0F) {
					blink = 2;
				} else if (speed >= 3.0F) {
					blink = 3;
				}
				System.arraycopy(drawBuffer[0], 0, drawBuffer[1], 0, drawBuffer[0].length);
				drawBuffer[1][2] = main[2] - 1;
				drawBuffer[1][3] = 1;
				if (frame / blink % 2 == 1) {
					drawBuffer[1][4] += 8;
				}
				System.arraycopy(drawBuffer[0], 0, drawBuffer[2], 0, drawBuffer[0].length);
				drawBuffer[2][2] = 0;
				drawBuffer[2][3] = 2;
				count = 3;
				// Off-track, taskTicks 0 to 4 lift the body by 5, 6, 5, 4 and 2 in turn.
				if (game.track == null && held.taskTicks < 5) {
					int level = held.taskTicks;
					int shift;
					if (level == 0) {
						shift = -5;
					} else if (level == 1) {
						shift = -6;
					} else if (level == 2) {
						shift = -5;
					} else if (level == 3) {
						shift = -4;
					} else if (level == 4) {
						shift = -2;
					} else {
						shift = 0;
					}
					main[6] += shift;
					int[] layer = drawBuffer[1];
					layer[6] = shift + layer[6];
				} else if (part.hasFlag(4)) {
					// With part flag 4 the body rises 1 pixel on alternate runs of bob × 2 frames:
					// speed 7 gives bob 5, so it toggles every 10 frames.
					int bob = 7;
					if (speed >= 8.0F) {
						bob = 4;
					} else if (speed >= 6.0F) {
						bob = 5;
					} else if (speed >= 3.0F) {
						bob = 6;
					}
					if (frame / (bob * 2) % 2 == 1) {
						main[6]--;
					}
				}
				// With a driver index set, a layer from set 2 at frame direction is sorted 3 above
				// the body and moved by the part's offset for that direction.
				if (carIndex != -1) {
					System.arraycopy(drawBuffer[0], 0, drawBuffer[3], 0, drawBuffer[0].length);
					drawBuffer[3][0] = 1;
					drawBuffer[3][2] = main[2] + 3;
					drawBuffer[3][3] = 2;
					drawBuffer[3][4] = direction;
					int[] offset = part.getOffset(direction);
					drawBuffer[3][5] = drawBuffer[3][5] + offset[0];
					int[] layer = drawBuffer[3];
					int y = drawBuffer[3][6];
					layer[6] = offset[1] + y;
					count++;
				}
				// An effects layer from set 10 shows while the assist or the boost is active; its
				// frame is direction × 4 plus a step, sorted behind the body for directions 2..4
				// and in front otherwise.
				if (passCount > 0 || isBoosting()) {
					System.arraycopy(drawBuffer[0], 0, drawBuffer[count], 0, drawBuffer[0].length);
					drawBuffer[count][0] = 4;
					if (2 <= direction && direction <= 4) {
						drawBuffer[count][2] = main[2] - 2;
					} else {
						drawBuffer[count][2] = main[2] + 3;
					}
					drawBuffer[count][3] = 10;
					drawBuffer[count][4] = direction * 4;
					drawBuffer[count][5] = main[5];
					drawBuffer[count][6] = main[6];
					// Boost ticks 1 and 2 add 0, tick 3 adds 1, and from tick 4 the frame
					// alternates +3 and +2. The assist path does the same, except that at
					// brakeRatio under 30 it alternates +3 and +0.
					if (isBoosting()) {
						int step = boostTicks - 1;
						if (step <= 1) {
							drawBuffer[count][4] += 0;
						} else if (step <= 2) {
							drawBuffer[count][4]++;
						} else {
							int[] layer = drawBuffer[count];
							int current = layer[4];
							layer[4] = step % 2 + 2 + current;
						}
					} else {
						int step = passCount - 1;
						if (step <= 1) {
							drawBuffer[count][4] += 0;
						} else if (step <= 2) {
							drawBuffer[count][4]++;
						} else if (brakeRatio < 30) {
							int[] layer = drawBuffer[count];
							int current = layer[4];
							layer[4] = step % 2 * 3 + 0 + current;
						} else {
							int[] layer = drawBuffer[count];
							int current = layer[4];
							layer[4] = step % 2 + 2 + current;
						}
					}
					count++;
				}
				// Part flag 2 adds one more copy of the body from set 3, sorted 10 above it.
				if (part.hasFlag(2)) {
					System.arraycopy(drawBuffer[0], 0, drawBuffer[count], 0, drawBuffer[0].length);
					drawBuffer[count][2] = main[2] + 10;
					drawBuffer[count][3] = 3;
					count++;
				}
			}
		}
		// getSpriteBounds returns null when this is 0.
		drawCount = count;
	}

	/**
	 * Unlike startTarget, keeps the given delay, so update waits that many ticks before counting
	 * the timer.
	 */
	public final void queueCommand(int id, int limit, int delay) {
		setTarget(id, limit);
		targetDelay = delay;
	}

	/**
	 * Copies 15 base attributes, then adds each upgrade to the attribute named by
	 * Car.partTemplates[i][0]; aiControlled racers only get templates whose [2] is non-zero, so
	 * aiControlled must be set before this call.
	 */
	public final void setCarStats(Creature creature) {
		attributes = new int[15];
		System.arraycopy(creature.baseStat, 0, attributes, 0, attributes.length);
		int[] bonuses = creature.computeBonuses();
		upgrades = new int[bonuses.length];
		System.arraycopy(bonuses, 0, upgrades, 0, bonuses.length);
		for (int i = 0; i < bonuses.length; i++) {
			int target = Car.partTemplates[i][0];
			if ((aiControlled == 0 || Car.partTemplates[i][2] != 0) && target != -1) {
				attributes[target] += upgrades[i];
			}
		}
		// Attributes 11 to 13 are floored at 1; updateSpeedCaps reads one of them as grip, and
		// collideRacers compares attribute 13 with 10.
		attributes[11] = Game.max(attributes[11], 1);
		attributes[12] = Game.max(attributes[12], 1);
		attributes[13] = Game.max(attributes[13], 1);
		stats = creature;
		// stats is assigned first because computeSpeed reads stats.bonus; power is then the top
		// speed without the surface.
		power = computeSpeed(false);
		startTier = creature.tier;
		lastTier = creature.tier;
	}

	/**
	 * Reads fields in the order writeState writes them, then rebuilds the buffers and recomputes
	 * the track position. Speed, heading, markers and lap times are not in the stream.
	 */
	public final void readState(InputStream stream) {
		uid = StreamUtils.readInt(stream);
		slot = StreamUtils.readShort(stream);
		kind = StreamUtils.readByte(stream);
		posX = StreamUtils.readFloat(stream);
		posY = StreamUtils.readFloat(stream);
		pivotOffset = StreamUtils.readByte(stream);
		velX = StreamUtils.readFloat(stream);
		velY = StreamUtils.readFloat(stream);
		direction = StreamUtils.readByte(stream);
		frame = StreamUtils.readInt(stream);
		tick = StreamUtils.readInt(stream);
		actionId = StreamUtils.readInt(stream);
		state = StreamUtils.readByte(stream);
		commands = Game.readCommands(stream);
		// allocBuffers runs before setPosition because setPosition writes into the record ring.
		allocBuffers();
		setPosition(posX, posY, direction);
	}

	/**
	 * slot, kind, pivotOffset, direction and state are narrowed to short or byte here, so values
	 * outside those ranges come back changed.
	 */
	public final void writeState(OutputStream stream) throws IOException {
		StreamUtils.writeInt(stream, uid);
		StreamUtils.writeShort(stream, (short) slot);
		StreamUtils.writeByte(stream, (byte) kind);
		StreamUtils.writeFloat(stream, posX);
		StreamUtils.writeFloat(stream, posY);
		StreamUtils.writeByte(stream, (byte) pivotOffset);
		StreamUtils.writeFloat(stream, velX);
		StreamUtils.writeFloat(stream, velY);
		StreamUtils.writeByte(stream, (byte) direction);
		StreamUtils.writeInt(stream, frame);
		StreamUtils.writeInt(stream, tick);
		StreamUtils.writeInt(stream, actionId);
		StreamUtils.writeByte(stream, (byte) state);
		Game.writeCommands(stream, commands);
	}

	/**
	 * Overwrites the oldest slot and advances the index; tileX/tileY take the truncated position
	 * for drawing.
	 */
	public final void recordPosition() {
		recordBuffer[recordIndex][0] = posX;
		recordBuffer[recordIndex][1] = posY;
		recordCount++;
		if (recordCount > recordBuffer.length) {
			recordCount = recordBuffer.length;
		}
		recordIndex = (recordIndex + 1) % recordBuffer.length;
		tileX = (int) posX;
		tileY = (int) posY;
	}

	/**
	 * segment is the piece after the one being driven. When it is a corner, the racer is on the
	 * straight before it, and one limit marker is added ahead of the turn. When it is a straight,
	 * the racer is entering the corner before it, and the line through that corner is built: a
	 * lane marker, then an arc marker that advances segment again.
	 */
	public final void setSegment(int index) {
		this.segment = index;
		Turret lanes;
		if (game.track.pieces[index].kind() == 1) {
			lanes = (Turret) game.track.pieces[index];
		} else {
			lanes = (Turret) game.track.pieces[(index - 1 + game.track.pieces.length) % game.track.pieces.length];
		}
		// Lanes are jittered by Game.random(10) and clamped to 10..85. On piece 0 the entry
		// lane is narrowed to 20..80, on piece 1 the exit lane.
		laneEntry = Game.clamp(lanes.laneEntry - Game.random(10), 10, 85);
		laneMid = Game.clamp(lanes.laneMid + Game.random(10), 10, 85);
		laneExit = Game.clamp(lanes.laneExit - Game.random(10), 10, 85);
		if (index == 0) {
			laneEntry = Game.clamp(laneEntry, 20, 80);
		}
		if (index == 1) {
			laneExit = Game.clamp(laneExit, 20, 80);
		}
		// Corner branch: the entry and exit points sit laneEntry and laneExit percent across the
		// straights, and the lines through them along each straight meet at the apex.
		TrackMap track = game.track;
		if (track.pieces[this.segment].kind() == 1) {
			Hero before = (Hero) track.pieces[getSegmentIndex()];
			Turret corner = (Turret) track.pieces[this.segment];
			Hero after = (Hero) track.pieces[(this.segment + 1) % track.pieces.length];
			Vector3[] beforeEdges = before.edge0;
			Vector3[] afterEdges = after.edge0;
			Vector3 cornerStart = corner.edge0Point;
			int sign;
			if (corner.usesEdge1()) {
				beforeEdges = before.edge1;
				afterEdges = after.edge1;
				cornerStart = corner.edge1Point;
				sign = -1;
			} else {
				sign = 1;
			}
			float entryShiftX = before.normal.getX() * sign * before.width * laneEntry / 100.0F;
			float entryShiftZ = before.normal.getZ() * sign * before.width * laneEntry / 100.0F;
			Vector3 entryShift = new Vector3(entryShiftX, entryShiftZ);
			float exitShiftX = after.normal.getX() * sign * after.width * laneExit / 100.0F;
			float exitShiftZ = sign * after.normal.getZ() * after.width * laneExit / 100.0F;
			Vector3 exitShift = new Vector3(exitShiftX, exitShiftZ);
			float entryX = beforeEdges[0].getX() + entryShift.getX();
			float entryZ = beforeEdges[0].getZ() + entryShift.getZ();
			Vector3 entryPoint = new Vector3(entryX, entryZ);
			float exitX = afterEdges[1].getX() + exitShift.getX();
			float exitZ = afterEdges[1].getZ() + exitShift.getZ();
			Vector3 exitPoint = new Vector3(exitX, exitZ);
			float entryFarX = beforeEdges[1].getX() + entryShift.getX() + Game.directions[before.direction][0] * 1000.0F;
			float entryFarZ = beforeEdges[1].getZ() + entryShift.getZ() + Game.directions[before.direction][1] * 1000.0F;
			Vector3 entryFar = new Vector3(entryFarX, entryFarZ);
			float exitFarX = afterEdges[0].getX() + exitShift.getX() - Game.directions[after.direction][0] * 1000.0F;
			float exitFarZ = afterEdges[0].getZ() + exitShift.getZ() - Game.directions[after.direction][1] * 1000.0F;
			// The apex is where the entry line, run 1000 units forward, meets the exit line, run
			// 1000 back.
			Vector3 apex = Geometry.lineIntersection(entryPoint, entryFar, exitPoint, new Vector3(exitFarX, exitFarZ));
			Vector3 bisector = new Vector3();
			// The bisector is the entry direction turned by half the turn: even turns land on one
			// of the 8 directions, odd ones halfway between two neighbours.
			int turn = (corner.turn + 8) % 8;
			if (turn % 2 == 0) {
				int base = corner.entryDirection;
				int dirIndex = (turn / 2 + base) % 8;
				bisector.set(Game.directions[dirIndex][0], 0.0F, Game.directions[dirIndex][1]);
			} else {
				int base = corner.entryDirection;
				int dirIndex = (turn / 2 + base) % 8;
				int nextIndex = (dirIndex + 1) % 8;
				float bisectorX = Game.directions[dirIndex][0] + (Game.directions[nextIndex][0] - Game.directions[dirIndex][0]) / 2.0F;
				float bisectorZ = Game.directions[dirIndex][1];
				bisector.set(bisectorX, 0.0F, (Game.directions[nextIndex][1] - Game.directions[dirIndex][1]) / 2.0F + bisectorZ);
			}
			float lineAX = cornerStart.getX() - bisector.getX() * 1000.0F;
			float lineAZ = cornerStart.getZ() - bisector.getZ() * 1000.0F;
			Vector3 lineA = new Vector3(lineAX, lineAZ);
			float lineBX = cornerStart.getX() + bisector.getX() * 1000.0F;
			float startZ = cornerStart.getZ();
			float lineBZ = bisector.getZ() * 1000.0F + startZ;
			Vector3 lineB = new Vector3(lineBX, lineBZ);
			// inPoint and outPoint are where the entry and exit lines cross the bisector line
			// through the corner start; with the apex they form the triangle whose incircle and
			// excircle bound the racing line.
			Vector3 inPoint = Geometry.lineIntersection(entryPoint, apex, lineA, lineB);
			Vector3 outPoint = Geometry.lineIntersection(apex, exitPoint, lineA, lineB);
			float[] outer = Geometry.incircle(inPoint.getX(), inPoint.getZ(), apex.getX(), apex.getZ(), outPoint.getX(), outPoint.getZ());
			float[] inner = Geometry.excircle(inPoint.getX(), inPoint.getZ(), apex.getX(), apex.getZ(), outPoint.getX(), outPoint.getZ(), null);
			System.arraycopy(outer, 0, curveFront, 0, 3);
			System.arraycopy(inner, 0, curveBack, 0, 3);
			curveNodes[0] = inPoint;
			curveNodes[1] = apex;
			curveNodes[2] = outPoint;
			// laneMid blends the two circles: 0 gives the excircle, 100 the incircle, and 50
			// halfway in both centre and radius.
			float pointX = inner[0] + (outer[0] - inner[0]) * laneMid / 100.0F;
			float pointZ = inner[1] + (outer[1] - inner[1]) * laneMid / 100.0F;
			float innerRadius = inner[2];
			float pointRadius = (outer[2] - inner[2]) * laneMid / 100.0F + innerRadius;
			curvePoint[0] = pointX;
			curvePoint[1] = pointZ;
			curvePoint[2] = pointRadius;
			// along is how far the blended centre lies back from the apex against the entry
			// direction; the gate point sits that far back, the marker 25 further and its gate 50
			// further.
			float along = Geometry.dotProductAt(apex.getX(), apex.getZ(), apex.getX() - Game.directions[before.direction][0],
					apex.getZ() - Game.directions[before.direction][1], pointX, pointZ);
			float gateX = apex.getX() - Game.directions[before.direction][0] * along;
			float gateZ = apex.getZ() - along * Game.directions[before.direction][1];
			Body marker = new Body();
			marker.position = new float[]{gateX - Game.directions[before.direction][0] * 25.0F,
					gateZ - Game.directions[before.direction][1] * 25.0F};
			marker.gate = new float[]{gateX - Game.directions[before.direction][0] * 50.0F,
					gateZ - Game.directions[before.direction][1] * 50.0F};
			marker.direction = Game.directions[corner.entryDirection];
			// Flags 132 are 128 (speed limit read by drive) and 4 (passing it calls setSegment for
			// the next piece).
			marker.flags = 132;
			marker.speedLimit = getSpeedCap(this.segment);
			markers.addElement(marker);
		} else {
			// Straight branch: before is the straight ahead of the corner being entered, current
			// the straight after it, and next the following corner.
			Hero before = (Hero) track.pieces[(getSegmentIndex() - 1 + track.pieces.length) % track.pieces.length];
			Turret corner = (Turret) track.pieces[getSegmentIndex()];
			Hero current = (Hero) track.pieces[this.segment];
			Turret next = (Turret) track.pieces[(this.segment + 1) % track.pieces.length];
			Vector3 edgeStart = before.edge1[0];
			Vector3 edgeEnd = before.edge1[1];
			float x = this.posX;
			float y = this.posY;
			Vector3 foot = Geometry.projectPoint(edgeStart, edgeEnd, new Vector3(x, y));
			float dx = foot.getX() - this.posX;
			float dz = foot.getZ() - this.posY;
			// laneEntry becomes the racer's actual distance from edge 1 of the straight before, in
			// percent of its width, flipped when the corner does not use edge 1, so the line
			// starts where the racer is. Distance 20 on width 80 gives 25.
			laneEntry = (int) (Trig.sqrt(dz * dz + dx * dx) * 100.0F / before.width + 0.5F);
			if (!corner.usesEdge1()) {
				laneEntry = 100 - laneEntry;
			}
			Vector3[] beforeEdges = before.edge0;
			Vector3[] afterEdges = current.edge0;
			Vector3 cornerStart = corner.edge0Point;
			int sign;
			if (corner.usesEdge1()) {
				beforeEdges = before.edge1;
				afterEdges = current.edge1;
				cornerStart = corner.edge1Point;
				sign = -1;
			} else {
				sign = 1;
			}
			float entryShiftX = before.normal.getX() * sign * before.width * laneEntry / 100.0F;
			float entryShiftZ = before.normal.getZ() * sign * before.width * laneEntry / 100.0F;
			Vector3 entryShift = new Vector3(entryShiftX, entryShiftZ);
			float exitShiftX = current.normal.getX() * sign * current.width * laneExit / 100.0F;
			float exitShiftZ = sign * current.normal.getZ() * current.width * laneExit / 100.0F;
			Vector3 exitShift = new Vector3(exitShiftX, exitShiftZ);
			// Added first, so it sits ahead of the exit marker in the queue. Flags 67 are 64
			// (lane), 2 (brake) and 1 (path): while it leads, drive aims along the piece and
			// steers toward its lane.
			Body marker = new Body();
			markers.addElement(marker);
			marker.position = new float[2];
			marker.direction = Game.directions[corner.exitDirection];
			marker.speedLimit = 1.0F;
			marker.flags = 67;
			float entryX = beforeEdges[0].getX() + entryShift.getX();
			float entryZ = beforeEdges[0].getZ() + entryShift.getZ();
			Vector3 entryPoint = new Vector3(entryX, entryZ);
			float exitX = afterEdges[1].getX() + exitShift.getX();
			float exitZ = afterEdges[1].getZ() + exitShift.getZ();
			Vector3 exitPoint = new Vector3(exitX, exitZ);
			float entryFarX = beforeEdges[1].getX() + entryShift.getX() + Game.directions[before.direction][0] * 1000.0F;
			float entryFarZ = beforeEdges[1].getZ() + entryShift.getZ() + Game.directions[before.direction][1] * 1000.0F;
			Vector3 entryFar = new Vector3(entryFarX, entryFarZ);
			float exitFarX = afterEdges[0].getX() + exitShift.getX() - Game.directions[current.direction][0] * 1000.0F;
			float exitFarZ = afterEdges[0].getZ() + exitShift.getZ() - Game.directions[current.direction][1] * 1000.0F;
			Vector3 apex = Geometry.lineIntersection(entryPoint, entryFar, exitPoint, new Vector3(exitFarX, exitFarZ));
			Vector3 bisector = new Vector3();
			int turn = (corner.turn + 8) % 8;
			if (turn % 2 == 0) {
				int base = corner.entryDirection;
				int dirIndex = (turn / 2 + base) % 8;
				bisector.set(Game.directions[dirIndex][0], 0.0F, Game.directions[dirIndex][1]);
			} else {
				int base = corner.entryDirection;
				int dirIndex = (turn / 2 + base) % 8;
				int nextIndex = (dirIndex + 1) % 8;
				float bisectorX = Game.directions[dirIndex][0] + (Game.directions[nextIndex][0] - Game.directions[dirIndex][0]) / 2.0F;
				float bisectorZ = Game.directions[dirIndex][1];
				bisector.set(bisectorX, 0.0F, (Game.directions[nextIndex][1] - Game.directions[dirIndex][1]) / 2.0F + bisectorZ);
			}
			float lineAX = cornerStart.getX() - bisector.getX() * 1000.0F;
			float lineAZ = cornerStart.getZ() - bisector.getZ() * 1000.0F;
			Vector3 lineA = new Vector3(lineAX, lineAZ);
			float lineBX = cornerStart.getX() + bisector.getX() * 1000.0F;
			float startZ = cornerStart.getZ();
			float lineBZ = bisector.getZ() * 1000.0F + startZ;
			Vector3 lineB = new Vector3(lineBX, lineBZ);
			Vector3 inPoint = Geometry.lineIntersection(entryPoint, apex, lineA, lineB);
			Vector3 outPoint = Geometry.lineIntersection(apex, exitPoint, lineA, lineB);
			float[] outer = Geometry.incircle(inPoint.getX(), inPoint.getZ(), apex.getX(), apex.getZ(), outPoint.getX(), outPoint.getZ());
			// When the triangle gives an incircle radius under 1, only a flag-4 marker just behind
			// the racer is kept, so the next move passes it and advances segment.
			if (outer[2] < 1.0F) {
				marker.direction = Game.directions[corner.exitDirection];
				marker.position = new float[]{this.posX - marker.direction[0], this.posY - marker.direction[1]};
				marker.flags = 4;
			} else {
				float[] inner = Geometry.excircle(inPoint.getX(), inPoint.getZ(), apex.getX(), apex.getZ(), outPoint.getX(), outPoint.getZ(), null);
				System.arraycopy(outer, 0, curveFront, 0, 3);
				System.arraycopy(inner, 0, curveBack, 0, 3);
				curveNodes[0] = inPoint;
				curveNodes[1] = apex;
				curveNodes[2] = outPoint;
				float pointX = inner[0] + (outer[0] - inner[0]) * laneMid / 100.0F;
				float pointZ = inner[1] + (outer[1] - inner[1]) * laneMid / 100.0F;
				float pointRadius = inner[2] + (outer[2] - inner[2]) * laneMid / 100.0F;
				// When the blended centre is behind the racer's line along the entry direction,
				// the blend ratio is recomputed from how far each circle centre lies from that
				// line.
				if (Geometry.dotProductAt(this.posX, this.posY, this.posX + Game.directions[before.direction][0],
						this.posY + Game.directions[before.direction][1], pointX, pointZ) < 0.0F) {
					float outerSide = Geometry.dotProductAt(this.posX, this.posY, this.posX + Game.directions[before.direction][0],
							this.posY + Game.directions[before.direction][1], outer[0], outer[1]);
					float innerSide = Geometry.dotProductAt(this.posX, this.posY, this.posX + Game.directions[before.direction][0],
							this.posY + Game.directions[before.direction][1], inner[0], inner[1]);
					if (outerSide < 0.0F) {
						outerSide = -1.0F * outerSide;
					}
					float ratio = 100.0F - outerSide * 100.0F / ((innerSide < 0.0F ? innerSide * -1.0F : innerSide) + outerSide);
					pointX = inner[0] + (outer[0] - inner[0]) * ratio / 100.0F;
					pointZ = inner[1] + (outer[1] - inner[1]) * ratio / 100.0F;
					float innerRadius = inner[2];
					pointRadius = ratio * (outer[2] - inner[2]) / 100.0F + innerRadius;
				}
				// The arc speed is the lower of the turn rate for the blended radius and the
				// precomputed corner cap.
				float limit = Game.min(computeTurnRate(pointRadius, getTargetSpeed()), getSpeedCap(getSegmentIndex()));
				curvePoint[0] = pointX;
				curvePoint[1] = pointZ;
				curvePoint[2] = pointRadius;
				marker.speedLimit = limit;
				float along = Geometry.dotProductAt(apex.getX(), apex.getZ(), apex.getX() - Game.directions[before.direction][0],
						apex.getZ() - Game.directions[before.direction][1], pointX, pointZ);
				marker.position[0] = apex.getX() - Game.directions[before.direction][0] * along;
				marker.position[1] = apex.getZ() - along * Game.directions[before.direction][1];
				// lane holds laneEntry, clamped to 15..85 on straights of width 60 or less.
				// drive reads it through flag 64.
				marker.lane = laneEntry;
				if (before.width <= 60) {
					marker.lane = Game.clamp(marker.lane, 15.0F, 85.0F);
				}
				Body exitMarker = new Body();
				markers.addElement(exitMarker);
				exitMarker.position = new float[2];
				exitMarker.direction = Game.directions[corner.exitDirection];
				// Flags 15 are 8 (follow the arc round center), 4 (advance segment), 2 (brake) and
				// 1 (path).
				exitMarker.flags = 15;
				exitMarker.speedLimit = limit;
				float reach = Geometry.dotProductAt(apex.getX(), apex.getZ(), apex.getX() + Game.directions[current.direction][0],
						apex.getZ() + Game.directions[current.direction][1], pointX, pointZ);
				// On gentle corners (|turn| of 1 or less) the exit marker sits half as far
				// from the apex.
				if (Trig.abs(corner.turn) <= 1.0F) {
					reach /= 2.0F;
				}
				exitMarker.position[0] = apex.getX() + Game.directions[current.direction][0] * reach;
				float[] exitPosition = exitMarker.position;
				float apexZ = apex.getZ();
				exitPosition[1] = reach * Game.directions[current.direction][1] + apexZ;
				exitMarker.radius = pointRadius;
				exitMarker.center = new float[]{pointX, pointZ};
				exitMarker.turnSign = corner.turn >= 0 ? 1 : -1;
				// Net turn from this corner's entry to the next corner's exit, wrapped to -3..4
				// octants.
				int delta = next.exitDirection - corner.entryDirection;
				if (delta <= -4) {
					delta += 8;
				} else if (delta > 4) {
					delta -= 8;
				}
				if (-1 <= delta && delta <= 1) {
					Vector3 nextStart = next.edge0Point;
					if (next.usesEdge1()) {
						nextStart = next.edge1Point;
					}
					float gapX = nextStart.getX() - cornerStart.getX();
					float gapZ = nextStart.getZ() - cornerStart.getZ();
					// When that turn is one octant or less and the next corner starts within 200
					// units (200 squared is 40000), flag 2 is cleared on every marker in the
					// queue, so none of them brakes.
					if (gapZ * gapZ + gapX * gapX < 40000.0F) {
						for (int i = 0; i < markers.size(); i++) {
							Body existing = (Body) markers.elementAt(i);
							existing.flags = Bits.clear(existing.flags, 2);
						}
					}
				}
			}
		}
		// When the piece being driven is a straight, overtakeTimer gets a delay that grows with
		// it: a shorter edge under 600 (600 squared is 360000) gives 3 plus Game.random(4), under
		// 1000 gives 4 plus Game.random(10), longer gives 6 plus Game.random(25).
		if (game.track.pieces[getSegmentIndex()].kind() == 0) {
			Hero straight = (Hero) game.track.pieces[getSegmentIndex()];
			float edge0X = straight.edge0[0].getX() - straight.edge0[1].getX();
			float edge0Z = straight.edge0[0].getZ() - straight.edge0[1].getZ();
			float edge1X = straight.edge1[0].getX() - straight.edge1[1].getX();
			float edge1Z = straight.edge1[0].getZ() - straight.edge1[1].getZ();
			float lengthSq = edge0X * edge0X + edge0Z * edge0Z;
			if (lengthSq > edge1X * edge1X + edge1Z * edge1Z) {
				lengthSq = edge1X * edge1X + edge1Z * edge1Z;
			}
			if (lengthSq < 360000.0F) {
				overtakeTimer = Game.random(4) + 3;
			} else if (lengthSq < 1E06F) {
				overtakeTimer = Game.random(10) + 4;
			} else {
				overtakeTimer = Game.random(25) + 6;
			}
		}
	}

	/**
	 * Installs the target with no delay, so update starts counting the timer at once.
	 */
	public final void startTarget(int id, int limit) {
		setTarget(id, limit);
		targetDelay = 0;
	}

	/**
	 * Resolves up to three wall contacts per tick along the move velX/velY plus slide. Each pass
	 * finds the nearest wall segment crossed, moves to the contact plus that wall's offset, and
	 * redirects the velocity toward where the move's end projects onto the wall.
	 */
	public final void collideWalls() {
		this.hitLength = 0.0F;
		int pass;
		for (pass = 0; pass < 3; pass++) {
			float moveX = (velX + slideX) * 1.0F;
			float moveY = (this.velY + slideY) * 1.0F;
			int[] nearestWall = null;
			float[] nearestOffset = null;
			float nearestDist = Float.MAX_VALUE;
			// segmentData holds the wall lines as x1, y1, x2, y2, and segmentWeights the matching
			// offset vectors that push the racer off each wall.
			for (int i = 0; i < game.track.segmentData.length; i++) {
				int[][] walls = game.track.segmentData[i];
				float[][] offsets = game.track.segmentWeights[i];
				for (int j = 0; j < walls.length; j++) {
					int[] wall = walls[j];
					if (Geometry.segmentsIntersect(posX, posY, posX + moveX, posY + moveY, wall[0], wall[1], wall[2], wall[3])) {
						Vector3 hit = Geometry.lineIntersection(new Vector3(wall[0], wall[1]), new Vector3(wall[2], wall[3]),
								new Vector3(posX, posY), new Vector3(posX + moveX, posY + moveY));
						float dx = hit.getX() - posX;
						float dy = hit.getZ() - posY;
						float dist = dx * dx + dy * dy;
						if (!(dist >= nearestDist)) {
							this.scratchPoint.copyFrom(hit);
							nearestWall = wall;
							nearestOffset = offsets[j];
							nearestDist = dist;
						}
					}
				}
			}
			// No crossing means the rest of the move is clear; pass then counts the contacts
			// resolved.
			if (nearestWall == null) {
				break;
			}
			Vector3 projected = Geometry.projectPoint(new Vector3(nearestWall[0], nearestWall[1]),
					new Vector3(nearestWall[2], nearestWall[3]), new Vector3(posX + moveX, posY + moveY));
			Vector3 contact = this.scratchPoint;
			float newX = contact.getX() + nearestOffset[0] * 1.0F;
			float newY = contact.getZ() + nearestOffset[1] * 1.0F;
			float dx = newX - posX;
			float dy = newY - posY;
			this.hitLength = Trig.sqrt(dx * dx + dy * dy) + this.hitLength;
			posX = newX;
			posY = newY;
			slideY = 0.0F;
			slideX = 0.0F;
			// The new velocity runs from the offset contact to the offset projected end, so the
			// racer slides along the wall for the rest of the move.
			velX = projected.getX() + nearestOffset[0] * 1.0F - posX;
			this.velY = projected.getZ() + nearestOffset[1] * 1.0F - posY;
			hitInfo = new float[]{nearestWall[0], nearestWall[1], nearestWall[2], nearestWall[3], nearestOffset[0], nearestOffset[1],
					contact.getX(), contact.getZ()};
			hitSegment = nearestWall;
			hitOffset = nearestOffset;
		}
		if (pass != 0) {
			// The wall's angle in heading terms (minus 45, as for heading) is compared with
			// heading and folded to 0..90; hits within 15 degrees of parallel keep their speed.
			float wallAngle = Geometry.angleOf(hitSegment[0] - hitSegment[2], -(hitSegment[1] - hitSegment[3])) - 45.0F;
			float diff = Trig.abs(Geometry.angleDifference(heading, wallAngle));
			if (Trig.abs(diff > 90.0F ? 180.0F - diff : diff) > 15.0F) {
				float before = speed;
				// Speed becomes the distance already moved onto walls plus what remains of the
				// redirected move. Speed 10 falling to 8 loses 100 - 64 = 36, which is 7200
				// thousandths of wear.
				speed = this.hitLength + Trig.sqrt(velX * velX + this.velY * this.velY);
				float after = speed;
				if (aiControlled == 0 && !crashed && !completed && !finished) {
					float lost = before * before - after * after;
					if (lost > 0.0F) {
						int amount = (int) (lost / 5.0F * 1000.0F);
						pendingGain += amount / 2;
						awardScore(amount, 3);
					}
				}
				if (before - speed > getBrakeStep()) {
					game.spawnEffect((int) posX, (int) posY, 0, velX, this.velY);
				}
			}
			// All three passes hit walls, so the racer stops for this tick.
			if (pass >= 3) {
				velX = 0.0F;
				this.velY = 0.0F;
				slideX = 0.0F;
				slideY = 0.0F;
			}
		}
	}

	/**
	 * Finds the nearest racer whose body, one velocity step ahead, overlaps this one's, swaps the
	 * velocity difference between the two, applies impact wear, clears both rivals and lane
	 * targets, and makes one of them try an overtake.
	 */
	public final void collideRacers() {
		float moveX = 1.0F * velX;
		float moveY = 1.0F * this.velY;
		float radius = getRadius();
		float x = this.posX;
		float y = getBodyY();
		Racer nearest = null;
		float nearestDist = Float.MAX_VALUE;
		for (int i = 0; i < game.racerLists[1].size(); i++) {
			Racer other = (Racer) game.racerLists[1].elementAt(i);
			if (other != this && !other.finished && other.state != 4) {
				float dx = other.posX + other.velX * 1.0F - (x + moveX);
				float dy = other.getBodyY() + other.velY * 1.0F - (y + moveY);
				float reach = other.getRadius() + radius;
				float dist = dx * dx + dy * dy;
				if (dist < reach * reach && dist < nearestDist) {
					nearest = other;
					nearestDist = dist;
				}
			}
		}
		if (nearest != null) {
			float reach = nearest.getRadius() + radius;
			float offsetDiff = nearest.trackOffset - trackOffset;
			// Side by side means their lap offsets differ by less than the summed radii minus 1.
			boolean sideBySide = -reach + 1.0F < offsetDiff && offsetDiff < reach - 1.0F;
			float pushX = nearest.velX - velX;
			float pushY = nearest.velY - this.velY;
			float ownShare = 1.0F;
			float otherShare = 1.0F;
			// Player racers exchange only half the velocity difference unless getSurface is 2
			// and attribute 13 is under 10. AI racers always take the full share.
			if (aiControlled == 0) {
				if (getSurface() == 2 && attributes[13] < 10) {
					ownShare = 1.0F;
				} else {
					ownShare = 0.5F;
				}
			}
			if (nearest.aiControlled == 0) {
				if (nearest.getSurface() == 2 && nearest.attributes[13] < 10) {
					otherShare = 1.0F;
				} else {
					otherShare = 0.5F;
				}
			}
			// Velocities 10 and 6 with half shares each move 2, so both leave at 8. The same
			// amounts go into slide, so the shove lasts after drive rebuilds the velocity.
			velX += 1.0F * pushX * ownShare;
			this.velY += 1.0F * pushY * ownShare;
			nearest.velX += -pushX * 1.0F * otherShare;
			nearest.velY += -pushY * 1.0F * otherShare;
			slideX += 1.0F * pushX * ownShare;
			slideY = ownShare * (1.0F * pushY) + slideY;
			nearest.slideX += -pushX * 1.0F * otherShare;
			nearest.slideY += otherShare * (-pushY * 1.0F);
			// Wear is taken only when a player racer is involved, each from the length of the
			// velocity difference.
			if (aiControlled == 0 || nearest.aiControlled == 0) {
				float impact = pushX * pushX + pushY * pushY;
				if (impact > 0.0F) {
					impact = Trig.sqrt(impact);
				}
				addImpactWear(impact);
				nearest.addImpactWear(impact);
			}
			if (rival == nearest) {
				rival = null;
			}
			if (nearest.rival == this) {
				nearest.rival = null;
			}
			targetLane = -1;
			nearest.targetLane = -1;
			// A front marker flagged 32 that is still holding drops to 1 tick, so the next drive
			// tick replans.
			if (markers.size() > 0) {
				Body marker = (Body) markers.firstElement();
				if (marker.hasFlag(32) && marker.holdTicks > 0) {
					marker.holdTicks = 1;
				}
			}
			if (nearest.markers.size() > 0) {
				Body marker = (Body) nearest.markers.firstElement();
				if (marker.hasFlag(32) && marker.holdTicks > 0) {
					marker.holdTicks = 1;
				}
			}
			// Side by side, the racer further from the centre line on its side stays and the other
			// tries to move; otherwise the one behind tries first. If the first finds no lane, the
			// other tries.
			boolean moveSelf = true;
			if (sideBySide) {
				if (trackPos > 50.0F && trackPos > nearest.trackPos) {
					moveSelf = false;
				}
				if (50.0F > trackPos && nearest.trackPos > trackPos) {
					moveSelf = false;
				}
			} else if (offsetDiff < 0.0F) {
				moveSelf = false;
			}
			if (moveSelf) {
				if (!tryOvertake(nearest)) {
					nearest.tryOvertake(this);
				}
			} else if (!nearest.tryOvertake(this)) {
				tryOvertake(nearest);
			}
		}
	}

	/**
	 * Runs only away from the edges (trackPos strictly between 10 and 90). Finds the nearest racer
	 * not in state 4 within both radii plus 2 each, predicted with velocity and slide, and pushes
	 * this racer away from it by up to 3.
	 */
	public final void avoidRacers() {
		if (!(trackPos <= 10.0F) && !(90.0F <= trackPos)) {
			float x = this.posX;
			float y = getBodyY();
			float ownVelX = velX;
			float moveX = slideX + ownVelX;
			float ownVelY = this.velY;
			float moveY = slideY + ownVelY;
			float radius = getRadius();
			Racer nearest = null;
			float nearestDist = Float.MAX_VALUE;
			for (int i = 0; i < game.racerLists[1].size(); i++) {
				Racer other = (Racer) game.racerLists[1].elementAt(i);
				if (other != this && other.state != 4) {
					float dx = other.posX + other.velX + other.slideX - (x + moveX);
					float dy = other.getBodyY() + other.velY + other.slideY - (y + moveY);
					float reach = 2.0F + radius + (other.getRadius() + 2.0F);
					float dist = dx * dx + dy * dy;
					if (dist < nearestDist && dist < reach * reach) {
						nearest = other;
						nearestDist = dist;
					}
				}
			}
			if (nearest != null) {
				int side;
				if (trackPos < nearest.trackPos) {
					side = -1;
				} else {
					side = 1;
				}
				// Near the edges the push turns inward: under 15 it goes toward higher trackPos,
				// over 85 toward lower.
				if (side == -1 && trackPos < 15.0F) {
					side = 1;
				}
				if (side == 1 && trackPos > 85.0F) {
					side = -1;
				}
				// The push is the overlap, capped at 3; half of it is applied along laneNormal.
				float push = Game.min(2.0F + radius + (nearest.getRadius() + 2.0F) - Trig.sqrt(nearestDist), 3.0F);
				float pushX = laneNormal.getX() * push * side / 2.0F;
				float pushZ = side * (push * laneNormal.getZ()) / 2.0F;
				// The push's component along the racer's side axis is added on top of the push
				// itself before it goes into both velocity and slide.
				float sideX = this.dirY;
				float sideY = -dirX;
				float along = Geometry.dotProduct(sideX, sideY, pushX, pushZ);
				float shiftX = sideX * along + pushX;
				float shiftY = pushZ + sideY * along;
				velX += shiftX;
				this.velY += shiftY;
				slideX = shiftX + slideX;
				slideY = shiftY + slideY;
			}
		}
	}

	/**
	 * Applies velocity, breaks at most one breakable tile, spawns smoke on flagged cells, adds
	 * driving wear, passes markers, times laps and refreshes the track position; it returns true
	 * in every case.
	 */
	public final boolean move() {
		float moveX = velX * 1.0F;
		float moveY = this.velY * 1.0F;
		this.posX += moveX;
		this.posY += moveY;
		// While crashed, the camera follows the car's move for 20 ticks, easing out.
		if (crashed) {
			driftTicks++;
		}
		if (crashed && driftTicks < 20) {
			this.cameraX = moveX * Easing.interpolate(50, 0, 20, driftTicks, 80) / 100.0F + this.cameraX;
			cameraY += moveY * Easing.interpolate(50, 0, 20, driftTicks, 80) / 100.0F;
		}
		// Cells are scanned from the last; the first flag-16 cell with the racer on the
		// non-negative side of its box line is replaced, halving slide and cutting any speed above
		// 2 to 70 percent.
		Cell[] cells = game.track.tilesAt(this.posX, this.posY);
		if (cells != null) {
			for (int i = cells.length - 1; i >= 0; i--) {
				if (cells[i].hasFlag(16)) {
					int[] screen = Game.toScreen(cells[i].getColumn(), cells[i].getRow());
					int[] box = Game.breakableBoxes[cells[i].getSubtype() % Game.breakableBoxes.length];
					if (Geometry.orientation((int) this.posX, (int) this.posY, screen[0] + box[0], screen[1] + box[1],
							screen[0] + box[2], screen[1] + box[3]) >= 0) {
						slideX /= 2.0F;
						slideY /= 2.0F;
						if (speed > 2.0F) {
							speed = speed * 70.0F / 100.0F;
						}
						game.track.replaceTile(cells[i]);
						break;
					}
				}
			}
		}
		// Smoke on flagged cells comes on the first tick; after that every 3 ticks at grip under
		// 40, every 4 under 50, every 5 under 100, and not again at grip 100 or more.
		if (isBlocked(false)) {
			float grip = getFollowFactor();
			int interval;
			if (grip >= 100.0F) {
				interval = 0;
			} else if (grip < 40.0F) {
				interval = 3;
			} else if (grip < 50.0F) {
				interval = 4;
			} else {
				interval = 5;
			}
			if (smokeTicks == 0 || interval > 0 && smokeTicks % interval == 0) {
				game.spawnEffect((int) this.posX, (int) this.posY, 0, velX, this.velY);
			}
			smokeTicks++;
		} else {
			smokeTicks = 0;
		}
		// Wear per tick for player racers: speed 10 gives max(50, 50) = 50, doubled to 100; speed
		// 6 gives 30, halved to 15, then halved and doubled back to 15. Flagged cells double it,
		// and half goes to pendingGain.
		if (aiControlled == 0 && !crashed && !completed && !finished && !(speed <= 0.0F)) {
			boolean blocked = isBlocked(false);
			float wear = speed * speed / 2.0F;
			if (wear < speed * 5.0F) {
				wear = speed * 5.0F;
			}
			if (speed < 8.0F) {
				wear /= 2.0F;
			}
			float doubled = (speed < 7.5F ? wear / 2.0F : wear) * 2.0F;
			int amount = (int) (blocked ? doubled * 2.0F : doubled);
			pendingGain += amount / 2;
			awardScore(amount, blocked ? 2 : 0);
		}
		// pass every marker already behind the racer
		boolean done = false;
		// Passing a marker can append new ones through setSegment, so the loop checks each new
		// front until one is still ahead.
		while (!done) {
			if (markers.size() > 0) {
				Body marker = (Body) markers.firstElement();
				boolean reached = false;
				// A flag-16 marker is passed as soon as heading is within 1 degree of its heading.
				if (marker.hasFlag(16)) {
					float target = marker.heading;
					float diff = Math.abs(heading - target);
					if (diff > 180.0F) {
						float wrapped = heading < target ? target - 360.0F : target + 360.0F;
						diff = Math.abs(heading - wrapped);
					}
					if (diff < 1.0F) {
						reached = true;
					}
				}
				check:
				{
					if (!reached) {
						float x = this.posX;
						float y = this.posY;
						// A marker with a gate uses it only while trackPos is within 13..87;
						// otherwise its position line decides.
						if (marker.gate != null && 13.0F <= trackPos && trackPos <= 87.0F) {
							if (Geometry.dotProductAt(marker.gate[0], marker.gate[1], marker.gate[0] + marker.direction[0] / 2.0F,
									marker.gate[1] + marker.direction[1] * 2.0F, x, y) >= 0.0F) {
								reached = true;
							} else {
								reached = false;
							}
						} else {
							// Flag-8 arc markers are also passed early once the racer is past the
							// corner start, when the next corner begins within 200 units and the
							// net turn is one octant or less.
							if (marker != null && marker.hasFlag(8) && game.track.pieces[getSegmentIndex()].kind() == 1) {
								Hero before = (Hero) game.track.pieces[(getSegmentIndex() - 1 + game.track.pieces.length) % game.track.pieces.length];
								Turret corner = (Turret) game.track.pieces[getSegmentIndex()];
								Hero current = (Hero) game.track.pieces[segment];
								Turret next = (Turret) game.track.pieces[(segment + 1) % game.track.pieces.length];
								int delta = next.exitDirection - corner.entryDirection;
								if (delta <= -4) {
									delta += 8;
								} else if (delta > 4) {
									delta -= 8;
								}
								if (-1 <= delta && delta <= 1) {
									Vector3 cornerStart = corner.edge0Point;
									Vector3 axis = current.normal;
									if (corner.usesEdge1()) {
										cornerStart = corner.edge1Point;
										axis = before.normal;
									}
									float startX0 = cornerStart.getX();
									float startZ0 = cornerStart.getZ();
									float ownX = this.posX;
									float ownY = this.posY;
									float startX1 = cornerStart.getX();
									if (Geometry.dotProductAt(startX0, startZ0, ownX, ownY, axis.getX() + startX1,
											cornerStart.getZ() + axis.getZ()) >= 0.0F) {
										Vector3 nextStart = next.edge0Point;
										if (next.usesEdge1()) {
											nextStart = next.edge1Point;
										}
										float dx = nextStart.getX() - this.posX;
										float dz = nextStart.getZ() - this.posY;
										if (dz * dz + dx * dx < 40000.0F) {
											reached = true;
											break check;
										}
									}
								}
							}
							if (Geometry.dotProductAt(marker.position[0], marker.position[1], marker.position[0] + marker.direction[0] / 2.0F,
									marker.position[1] + marker.direction[1] * 2.0F, x, y) >= 0.0F) {
								reached = true;
							} else {
								reached = false;
							}
						}
					}
				}
				// Flag 4 calls setSegment before the front is removed; setSegment only appends, so
				// index 0 is still this marker.
				if (reached) {
					if (marker.hasFlag(4)) {
						if (game.track.pieces[getSegmentIndex()].kind() == 0) {
							setSegment((segment + 1) % game.track.pieces.length);
						} else {
							setSegment((segment + 1) % game.track.pieces.length);
						}
					}
					markers.removeElementAt(0);
					done = false;
					continue;
				}
			}
			done = true;
		}
		// Each tick counts 50 time units; a crossing splits them between the old and the new lap.
		int lapTime = 50;
		if (!crashed) {
			// Only kind 1 racers on piece 0 check the start line. The track orientation picks the
			// grid axis and side, and the line counts as crossed when the start grid coordinate is
			// beyond it and the new one is on or past it.
			if (kind == 1 && getSegmentIndex() == 0) {
				Vector3 startPoint = game.track.startPoint;
				int[] from = Game.toGrid((int) startX, (int) startY);
				int fromX = from[0];
				int fromY = from[1];
				int[] to = Game.toGrid((int) this.posX, (int) this.posY);
				int toX = to[0];
				int toY = to[1];
				int[] line = Game.toGrid((int) startPoint.getX(), (int) startPoint.getZ());
				int lineX = line[0];
				int lineY = line[1];
				float fraction;
				boolean crossed;
				if (game.track.orientation == 3 && toX - lineX <= 0 && fromX - lineX > 0) {
					fraction = Trig.abs(lineX - toX) / Trig.abs(toX - fromX);
					crossed = true;
				} else {
					crossed = false;
					fraction = 0.0F;
				}
				if (game.track.orientation == 1 && lineX - toX <= 0 && lineX - fromX > 0) {
					fraction = Trig.abs(lineX - toX) / Trig.abs(toX - fromX);
					crossed = true;
				}
				if (game.track.orientation == 0 && toY - lineY <= 0 && fromY - lineY > 0) {
					fraction = Trig.abs(lineY - toY) / Trig.abs(toY - fromY);
					crossed = true;
				}
				if (game.track.orientation == 2 && lineY - toY <= 0 && lineY - fromY > 0) {
					fraction = Trig.abs(lineY - toY) / Trig.abs(toY - fromY);
					crossed = true;
				}
				if (crossed) {
					// The first crossing only starts timing; later ones count when progress
					// differs by more than 500 from its value at that first crossing.
					if (started) {
						if (500.0F < Math.abs(progressAtLap - progress)) {
							if (!Float.isNaN(fraction) && lapIndex < lapTimes.length) {
								// fraction is the share of the tick after the line: 0.4 adds 30
								// to the finished lap and leaves 20 for the new one.
								int part = Game.min((int) (50.0F * (1.0F - fraction)), 50);
								lapTimes[lapIndex] += (long) part;
								lapTime = 50 - part;
							}
							if (lapIndex < lapTimes.length) {
								lapIndex++;
							}
							lapFlash = 40;
							// totalTime stays -1 until the last lap, then holds the total of all lap
							// times.
							if (lapIndex == lapTimes.length && totalTime == -1) {
								completed = true;
								totalTime = 0;
								for (int i = 0; i < lapTimes.length; i++) {
									totalTime = (int) (totalTime + lapTimes[i]);
								}
								camX = this.posX;
								this.cameraX = this.posX;
								camY = this.posY;
								cameraY = this.posY;
							}
						}
					} else {
						progressAtLap = progress;
						started = true;
					}
				}
			}
			// Time accrues only while recording and while laps remain.
			if (recording && lapIndex < lapTimes.length) {
				lapTimes[lapIndex] += (long) lapTime;
			}
		}
		updateTrackPosition();
		return true;
	}

	/**
	 * Returns false only when a type-5 command stops the queue. Finished racers count finishTicks
	 * and switch to mode 4 after 60. Otherwise it advances the frame and facing, turns pending
	 * wear into tier loss, may wreck the racer, spawns low-tier effects, clears velocity and
	 * collects the next pickup.
	 */
	public final boolean update() {
		drawOverride = -1;
		// The timer counts only after targetDelay ticks have passed.
		if (targetId != -1 && targetDelay-- <= 0 && ++timer >= timerLimit) {
			targetId = -1;
		}
		boolean alive;
		if (!runCommands()) {
			alive = false;
		} else if (finished) {
			if (state == 4) {
				alive = true;
			} else {
				finishTicks++;
				if (finishTicks >= 60) {
					setMode(4);
				}
				alive = true;
			}
		} else {
			if (game.track == null) {
				if (kind == 0) {
					frame = (frame + 1) % Integer.MAX_VALUE;
				} else if (velX == 0.0F && this.velY == 0.0F) {
					frame = 0;
				} else {
					frame = (frame + 1) % Integer.MAX_VALUE;
				}
			} else if (state == 0) {
				if (lastDx != 0.0F || lastDy != 0.0F) {
					frame = (frame + 1) % 1073741823;
				}
			} else {
				frame = 0;
			}
			// Kind 0 faces one of 4 directions from lastDx/lastDy on skewed axes (x plus twice y,
			// y minus half x); a tie keeps the old facing.
			if (kind == 0) {
				if (lastDx != 0.0F || lastDy != 0.0F) {
					float alongX = lastDx + lastDy * 30.0F / 15.0F;
					float alongY = lastDy - lastDx * 15.0F / 30.0F;
					float absX;
					if (alongX >= 0.0F) {
						absX = alongX;
					} else {
						absX = -alongX;
					}
					float absY;
					if (alongY >= 0.0F) {
						absY = alongY;
					} else {
						absY = -alongY;
					}
					if (absX > absY) {
						if (alongX < 0.0F) {
							direction = 3;
						} else {
							direction = 1;
						}
					} else if (absX < absY) {
						if (alongY < 0.0F) {
							direction = 0;
						} else {
							direction = 2;
						}
					}
				}
			} else if (game.track != null) {
				// Each full 1000 of pendingGain costs one tier and the rest carries over. At tier
				// 0 the racer is finished: motion stops, debris is spawned, the wreck is recorded
				// and the update ends early.
				if (pendingGain >= 1000) {
					int loss = pendingGain / 1000;
					pendingGain %= 1000;
					stats.tier = Game.max(stats.tier - loss, 0);
					if (stats.tier <= 0) {
						finished = true;
						finishTicks = 0;
						speed = 0.0F;
						slideX = 0.0F;
						slideY = 0.0F;
						velX = 0.0F;
						this.velY = 0.0F;
						frame = 0;
						targetLane = -1;
						finishDistance = distance;
						camX = cameraX = posX;
						camY = cameraY = posY;
						driftTicks = 100;
						if (game.drivers[carIndex].pendingCourse == 4) {
							game.drivers[carIndex].pendingCourse = -1;
						}
						game.recordWreck(stats);
						game.spawnDebris((int) posX - 6, (int) posY, 30, 0, -9.0F, 27.0F);
						game.spawnDebris((int) posX + 22, (int) posY, 23, 1, 13.0F, 18.0F);
						game.spawnDebris((int) posX - 23, (int) posY, 13, 2, -9.0F, 8.0F);
						game.spawnDebris((int) posX + 5, (int) posY, 13, 3, 20.0F, -16.0F);
						if (!game.hasFlag(258)) {
							game.post(258, game.cups[game.progress.ints[25]].name, null);
						}
						return true;
					}
				}
				// A floor of 0.1 keeps the sample direction defined when stopped.
				float sampleSpeed = speed;
				if (sampleSpeed <= 0.1F) {
					sampleSpeed = 0.1F;
				}
				sampleBuffer[sampleIndex][0] = Trig.sin(heading) * sampleSpeed;
				sampleBuffer[sampleIndex][1] = sampleSpeed * Trig.cos(heading);
				sampleCount++;
				if (sampleCount > sampleBuffer.length) {
					sampleCount = sampleBuffer.length;
				}
				sampleIndex = (sampleIndex + 1) % sampleBuffer.length;
				int angle = (int) heading;
				if (sampleCount > 0) {
					float sumY = 0.0F;
					float sumX = 0.0F;
					for (int i = 0; i < sampleCount; i++) {
						// The newest sample weighs 10/10 and the oldest 1/10; the sum is divided
						// by sampleCount before taking the angle, and if angleOf throws, the raw
						// heading stays.
						float[] sample = sampleBuffer[(sampleIndex + sampleBuffer.length - i - 1) % sampleBuffer.length];
						sumX += sample[0] * (sampleBuffer.length - i) / sampleBuffer.length;
						sumY += sample[1] * (sampleBuffer.length - i) / sampleBuffer.length;
					}
					if (sampleCount > 0) {
						sumX /= (float) sampleCount;
						sumY /= (float) sampleCount;
					}
					try {
						angle = (int) Geometry.angleOf(sumX, sumY);
					} catch (Exception ignored) {
					}
				}
				for (; angle < 0; angle += 360) {
				}
				int wrapped = angle % 360;
				// The octant rounds to the nearest 45 degrees: 30 gives 52 / 45 = 1 with remainder
				// 7, and 350 gives 372 / 45 = 8, wrapped to 0.
				int octant = (wrapped + 22) / 45 % 8;
				int remainder = (wrapped + 22) % 45;
				// A direction of -1 takes the octant directly and resets the streak.
				if (direction == -1) {
					direction = octant;
					lastHeading = direction;
					headingStreak = 0;
				} else {
					Equipment waypoint = game.track.waypoints[waypointIndex];
					if (!waypoint.hasCornerPoint()) {
						int delta = waypoint.direction - octant;
						if (delta >= 4) {
							delta -= 8;
						} else if (delta <= -4) {
							delta += 8;
						}
						int abs = Math.abs(remainder);
						// On straight waypoints the octant snaps to the waypoint's direction when it
						// is the same octant or one off within the remainder band.
						if (delta == 0 || delta == -1 && abs <= 20 || delta == 1 && 25 <= abs) {
							octant = waypoint.direction;
						}
					}
					// headingStreak counts updates spent in the same octant.
					if (lastHeading == octant) {
						headingStreak++;
					} else {
						lastHeading = octant;
						headingStreak = 0;
					}
					direction = octant;
				}
				direction = (direction + 8) % 8;
			}
			frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
			// Player racers at a tier ratio of 25 percent or less spawn effect 10 at random
			// offsets around the car, at an interval from Easing.interpolate; above 25 the
			// interval is 0 and nothing spawns.
			if (aiControlled == 0 && stats != null && stats.state != 1) {
				int ratio = stats.tier * 100 / stats.computeStat(3, true, true);
				int interval;
				if (ratio <= 25) {
					interval = Easing.interpolate(1, 20, 20, ratio - 5, 0);
				} else {
					interval = 0;
				}
				if (interval > 0 && frameCounter % interval == 0) {
					int offsetX = Game.random(12) - 6;
					int offsetY = Game.random(12) - 6;
					int backX = (int) (Game.directions[direction][0] * 6.0F);
					int backY = (int) (Game.directions[direction][1] * 6.0F);
					int dx;
					int dy;
					if (Game.random(2) == 0) {
						dx = offsetX + backX;
						dy = offsetY + backY;
					} else {
						dx = offsetX - backX;
						dy = offsetY - backY;
					}
					game.spawnEffect((int) posX + dx, (int) posY + dy, 10, velX, this.velY);
				}
			}
			// Velocity and lastDx/lastDy are cleared every update, so drive must set them again
			// before the next move.
			velX = 0.0F;
			this.velY = 0.0F;
			lastDx = 0.0F;
			lastDy = 0.0F;
			if (game.track == null) {
				alive = true;
			} else {
				// Start point for the next tick's start-line check in move.
				startX = posX;
				startY = posY;
				// Only the front entry is checked, so at most one pickup is taken per update;
				// reason 100 pays out the pending coins.
				if (!crashed && !finished && pickups != null && pickups.size() > 0
						&& ((Long) pickups.firstElement()).longValue() <= progress) {
					pickups.removeElementAt(0);
					awardScore(0, 100);
				}
				alive = true;
			}
		}
		return alive;
	}

	/**
	 * Runs only with no commands queued. Kind 1 racers on a track get maxSpeed and accel, path,
	 * brake and limit markers, lane and rival choices, a new speed, a heading turned toward the
	 * aim point and a new velX/velY; lane steering and slide then apply to any racer on a track.
	 */
	public final void drive() {
		if (commands.size() <= 0) {
			if (game.track != null && this.kind == 1) {
				float maxSpeed = computeSpeed(true);
				int value = attributes[1] + stats.bonus[1];
				int roadType = game.cups[game.progress.ints[25]].currentTeam().roadType;
				// The catch-up here is half of computeSpeed's: 10, 20 or 30 by roadType.
				float catchUp;
				if (roadType == 0) {
					catchUp = 10.0F;
				} else if (roadType == 1) {
					catchUp = 20.0F;
				} else if (roadType >= 2) {
					catchUp = 30.0F;
				} else {
					catchUp = 0.0F;
				}
				float boost = 0.0F;
				int gap = getLeaderGap();
				if (gap > 0 && cooldown > 0) {
					if (gap == 1) {
						boost = catchUp / 1.0F;
					} else if (gap == 2) {
						boost = catchUp / 2.0F;
					}
					if (rankSide == 0) {
						boost = Game.max(boost, catchUp / 1.0F);
					} else if (rankSide == 1) {
						boost = Game.max(boost, catchUp / 2.0F);
					}
				}
				int adjusted = (int) (value + (gap == -1 ? -catchUp / 2.0F : boost));
				// Acceleration per tick before the band factor: adjusted 50 on grip 100 gives 0.5
				// + 1.0 = 1.5. Boosting adds 2000, which the soft limit below compresses.
				float accel = 0.5F + (isBoosting() ? adjusted + 2000 : adjusted) * 2 / 100.0F * Game.max(getFollowFactor(), 1.0F) / 100.0F;
				overtakeTimer--;
				// RaceForm.stage is a static written at each step of drive, from 1000 to 1027.
				RaceForm.stage = 1000;
				int healthRatio;
				boolean lowHealth;
				// Below a 30 percent tier ratio, player racers that are not boosting have maxSpeed
				// eased toward min(7, maxSpeed), and lowHealth blocks the pressure bonus.
				if (aiControlled == 0 && !isBoosting() && (healthRatio = stats.tier * 100 / stats.computeStat(3, true, true)) < 30) {
					maxSpeed = Easing.interpolateFloat(Game.min(7.0F, maxSpeed), maxSpeed, 30.0F, healthRatio, -80.0F);
					lowHealth = true;
				} else {
					lowHealth = false;
				}
				RaceForm.stage = 1001;
				if (aiControlled != 0) {
					int gapNow = getLeaderGap();
					if (gapNow == 1 || gapNow == 2) {
						cooldown = Game.max(cooldown - 15, 0);
						cooldownTicks = 0;
					}
					cooldownTicks++;
					if (cooldownTicks > 200) {
						cooldown = 1000;
						cooldownTicks = 0;
					}
				}
				RaceForm.stage = 1002;
				if (this.crashed && driftTicks > 20 && maxSpeed > 8.0F) {
					maxSpeed = 8.0F;
				}
				int segmentIndex = getSegmentIndex();
				int pieceDirection;
				if (game.track.pieces[segmentIndex].kind() == 0) {
					pieceDirection = ((Hero) game.track.pieces[segmentIndex]).direction;
				} else {
					pieceDirection = ((Turret) game.track.pieces[segmentIndex]).entryDirection;
				}
				RaceForm.stage = 1003;
				Body limitMarker = null;
				Body pathMarker = null;
				Body brakeMarker = null;
				// Only the first marker with each flag counts, so the front of the queue governs.
				for (int i = 0; i < markers.size(); i++) {
					Body marker = (Body) markers.elementAt(i);
					if (pathMarker == null && marker.hasFlag(1)) {
						pathMarker = marker;
					}
					if (brakeMarker == null && marker.hasFlag(2)) {
						brakeMarker = marker;
					}
					if (limitMarker == null && marker.hasFlag(128)) {
						limitMarker = marker;
					}
				}
				boolean replan;
				// The path marker's holdTicks counts down each tick. Reaching exactly zero requests
				// a replan.
				if (pathMarker != null && pathMarker.holdTicks > 0) {
					pathMarker.holdTicks--;
					replan = pathMarker.holdTicks == 0;
				} else {
					replan = false;
				}
				RaceForm.stage = 1004;
				if (pathMarker != null && pathMarker.hasFlag(8) && game.track.pieces[getSegmentIndex()].kind() == 1) {
					Hero before = (Hero) game.track.pieces[(getSegmentIndex() - 1 + game.track.pieces.length) % game.track.pieces.length];
					Turret corner = (Turret) game.track.pieces[getSegmentIndex()];
					Hero current = (Hero) game.track.pieces[segment];
					Turret next = (Turret) game.track.pieces[(segment + 1) % game.track.pieces.length];
					RaceForm.stage = 1005;
					// When current.length is under 400 and this corner and the next turn
					// opposite ways, the path marker switches once the racer is past the corner
					// start. It changes from arc following (flag 8) to a fixed heading along the
					// straight (flag 16).
					if (current.length < 400 && (next.turn < 0 && corner.turn >= 0 || corner.turn < 0 && next.turn >= 0)) {
						Vector3 cornerStart = corner.edge0Point;
						Vector3 axis = current.normal;
						if (corner.usesEdge1()) {
							cornerStart = corner.edge1Point;
							axis = before.normal;
						}
						RaceForm.stage = 1006;
						float startX0 = cornerStart.getX();
						float startZ0 = cornerStart.getZ();
						if (Geometry.dotProductAt(startX0, startZ0, this.posX, this.posY, axis.getX() + startX0, axis.getZ() + startZ0) >= 0.0F) {
							pathMarker.flags = Bits.clear(pathMarker.flags, 8);
							pathMarker.flags |= 0x10;
							pathMarker.heading = current.direction * 45;
							pathMarker.center = null;
							curveNodes[0] = null;
						}
						RaceForm.stage = 1007;
					}
				}
				RaceForm.stage = 1008;
				// Player racers only: another unfinished racer within 20 laterally, 10 or more
				// ahead and inside a distance set by its speed. Speed 10 gives 6 × 25 = 150,
				// compressed above 140 to 145; the distance is capped at 200.
				boolean pressured = false;
				if (aiControlled == 0) {
					for (int i = 0; i < game.racerLists[1].size(); i++) {
						Racer other = (Racer) game.racerLists[1].elementAt(i);
						if (other != this && !other.finished && !(Math.abs(trackPos - other.trackPos) >= 20.0F)) {
							float gapAhead = gapTo(other);
							float threshold = Game.clamp(other.speed - 4.0F, 0.0F, 9.0F) * 25.0F;
							if (threshold > 140.0F) {
								threshold = (threshold - 140.0F) / 2.0F + 140.0F;
							}
							if (threshold > 200.0F) {
								threshold = 200.0F;
							}
							if (10.0F <= gapAhead && gapAhead < threshold) {
								pressured = true;
								break;
							}
						}
					}
				}
				RaceForm.stage = 1009;
				if (pressured) {
					blockTicks = Game.min(blockTicks + 1.0F, 100.0F);
				} else {
					blockTicks = Game.max(blockTicks - 2.0F, 0.0F);
				}
				if (blockTicks > 0.0F && !lowHealth) {
					accel = Game.min(blockTicks, 60.0F) * 0.5F / 100.0F + accel;
					maxSpeed = Game.min(blockTicks, 60.0F) * 1.0F / 100.0F + maxSpeed;
				}
				// The brake marker's limit caps maxSpeed here; the braking itself happens further
				// below.
				if (brakeMarker != null && maxSpeed > brakeMarker.speedLimit) {
					maxSpeed = brakeMarker.speedLimit;
				}
				boolean assisted = false;
				// Upgrade 10 raises accel from 50 toward its value over 70..100 percent of power
				// (capped at 16); upgrade 11 falls from its value to 50 over 0..80 percent. With
				// power 12, upgrade 10 works from speed 8.4 to 12, and speed 10.2 is ratio 50.
				// Both need the racer moving and below maxSpeed.
				for (int upgradeIndex = 10; upgradeIndex <= 11; upgradeIndex++) {
					if (upgrades[upgradeIndex] > 0 && speed != 0.0F && !(speed >= maxSpeed)) {
						int from;
						int to;
						int endPercent;
						int startPercent;
						int curve;
						if (upgradeIndex == 10) {
							from = 50;
							to = upgrades[10];
							endPercent = 100;
							startPercent = 70;
							curve = 0;
						} else {
							from = upgrades[11];
							to = 50;
							endPercent = 80;
							startPercent = 0;
							curve = -50;
						}
						float cap = power;
						if (cap > 16.0F) {
							cap = 16.0F;
						}
						float low = startPercent * cap / 100.0F;
						float high = endPercent * cap / 100.0F;
						if (high != low && (upgradeIndex == 10 && low <= speed || upgradeIndex == 11 && speed <= high)) {
							float ratio = Game.clamp((speed - low) * 100.0F / (high - low), 0.0F, 100.0F);
							accel = Easing.interpolateFloat(from, to, 100.0F, ratio, curve) * 1.0F / 100.0F + accel;
							if (from < to) {
								brakeRatio = (int) ratio;
							} else {
								brakeRatio = 100 - (int) ratio;
							}
							passCount++;
							assisted = true;
						}
					}
				}
				// Once past the level's boost limit, the driver's pendingCourse is cleared, which
				// ends isBoosting.
				if (isBoosting()) {
					boostTicks++;
					int limit = Driver.levelTable[game.drivers[carIndex].lastCourse][7];
					if (boostTicks > limit) {
						game.drivers[carIndex].pendingCourse = -1;
					}
				}
				RaceForm.stage = 1010;
				// An entry marker's lane is adopted when no target is set, mirrored when the
				// corner is reversed.
				if (pathMarker != null && pathMarker.hasFlag(64) && targetLane == -1) {
					int lane = (int) pathMarker.lane;
					tryLane(isReversed() ? 100 - lane : lane, null);
				}
				RaceForm.stage = 1011;
				// A racer outside 10..90 heads for 15 or 85 when on flagged cells or on the first
				// two or last two pieces.
				if (targetLane == -1) {
					int edgeLane = -1;
					if (trackPos < 10.0F) {
						edgeLane = 15;
					} else if (90.0F < trackPos) {
						edgeLane = 85;
					}
					if (edgeLane != -1 && (isBlocked(true) || segmentIndex == 0 || segmentIndex == 1
							|| segmentIndex == game.track.pieces.length - 1 || segmentIndex == game.track.pieces.length - 2)) {
						tryLane(edgeLane, null);
					}
				}
				// The band factor is raised to 1 at speed 1 or less and never left below 0.
				int band = speedBand();
				float factor = brakeFactors[band - 1];
				if (speed <= 1.0F && factor < 1.0F) {
					factor = 1.0F;
				}
				if (factor < 0.0F) {
					factor = 0.0F;
				}
				RaceForm.stage = 1012;
				float gain = factor * accel;
				int softLimit = 1;
				if (upgrades[11] > 0) {
					softLimit = 3;
				}
				if (isBoosting()) {
					softLimit = 15;
				}
				// Gain above softLimit × 0.05 is halved over that threshold, which rises by 0.05
				// each round. Gain 0.2 with softLimit 1 becomes 0.125, then 0.1125, and stops at
				// threshold 0.15; factor is rescaled so factor × accel equals it. softLimit starts
				// at 3 with upgrade 11 and at 15 while boosting.
				while (true) {
					float threshold = softLimit * 0.05F;
					if (!(gain > threshold)) {
						break;
					}
					gain = (gain - threshold) / 2.0F + threshold;
					softLimit++;
				}
				if (accel > 0.0F) {
					factor = gain / accel;
				}
				// A fixed-heading marker (flag 16) stops acceleration.
				if (pathMarker != null && pathMarker.hasFlag(16)) {
					factor = 0.0F;
				}
				// If the ticks needed to reach the limit marker at current speed, times 0.75 of
				// the brake step, cannot shed the excess, acceleration stops and speed drops
				// toward the limit, by the full step within 10 ticks.
				if (limitMarker != null && speed + factor * accel > limitMarker.speedLimit && speed > 0.0F) {
					float step = getBrakeStep() * 0.75F;
					float limit = limitMarker.speedLimit;
					float dx = limitMarker.position[0] - this.posX;
					float dy = limitMarker.position[1] - this.posY;
					float ticks = Trig.sqrt(dx * dx + dy * dy) / speed;
					if (ticks * step < speed + factor * accel - limit) {
						factor = 0.0F;
						if (limit < speed) {
							float brake = ticks < 10.0F ? getBrakeStep() : step;
							speed = Game.max(speed - brake * 1.0F, limit);
						}
					}
				}
				RaceForm.stage = 1013;
				// On a corner piece the same test runs against the next corner, two pieces on,
				// aimed at its arc point offset by the current straight's normal and using its
				// precomputed cap.
				if (game.track.pieces[segmentIndex].kind() == 1) {
					int aheadIndex = (segmentIndex + 2) % game.track.pieces.length;
					Turret corner = (Turret) game.track.pieces[aheadIndex];
					Hero current = (Hero) game.track.pieces[segment];
					float cornerX = corner.centerX + current.normal.getX() * corner.radius;
					float anchorZ = corner.centerZ;
					float axisZ = current.normal.getZ();
					float cornerZ = corner.radius * axisZ + anchorZ;
					float range = getSpeedCap(aheadIndex);
					if (speed + factor * accel > range) {
						float step = getBrakeStep() * 0.75F;
						float dx = cornerX - this.posX;
						float dy = cornerZ - this.posY;
						float projected = speed + factor * accel;
						if (projected > 0.0F) {
							float ticks = Trig.sqrt(dy * dy + dx * dx) / projected;
							if (ticks * step < speed + factor * accel - range) {
								factor = 0.0F;
								if (range < speed) {
									float brake = ticks < 10.0F ? getBrakeStep() : step;
									speed = Game.max(speed - brake * 1.0F, range);
								}
							}
						}
					}
				}
				RaceForm.stage = 1014;
				// Above the brake marker's limit: arc markers (flag 8) brake every tick by 1.2
				// steps; others brake only once the remaining distance can no longer shed the
				// excess, with smoke when one tick drops more than one brake step.
				if (brakeMarker != null && speed > brakeMarker.speedLimit && speed > 0.0F) {
					float step = getBrakeStep() * 1.2F;
					float limit = brakeMarker.speedLimit;
					if (brakeMarker.hasFlag(8)) {
						speed = Game.max(speed - step * 1.0F, limit);
						factor = 0.0F;
					} else {
						float dx = brakeMarker.position[0] - this.posX;
						float dy = brakeMarker.position[1] - this.posY;
						if (Trig.sqrt(dx * dx + dy * dy) / speed * step < speed - brakeMarker.speedLimit) {
							float before = speed;
							speed = Game.max(speed - step * 1.0F, limit);
							if (before - speed > getBrakeStep()) {
								game.spawnEffect((int) this.posX, (int) this.posY, 0, velX, this.velY);
							}
							factor = 0.0F;
						}
					}
				}
				RaceForm.stage = 1015;
				if (brakeMarker != null && brakeMarker.hasFlag(8) && brakeMarker.speedLimit < speed) {
					factor = 0.0F;
				}
				game.racers.indexOf(this);
				game.racers.size();
				// The nearest gap starts at Integer.MAX_VALUE as a float.
				float nearestGap = 2.1474836E09F;
				Racer ahead = null;
				// ahead is the closest unfinished racer within 30 laterally whose gap exceeds the
				// two radii minus 10.
				for (int i = 0; i < game.racerLists[1].size(); i++) {
					Racer other = (Racer) game.racerLists[1].elementAt(i);
					float otherGap;
					if (other == this || other.finished || 30.0F < Math.abs(trackPos - other.trackPos)
							|| (otherGap = gapTo(other)) <= getRadius() + other.getRadius() - 10.0F
							|| ahead != null && !(otherGap < nearestGap)) {
						continue;
					}
					nearestGap = otherGap;
					ahead = other;
				}
				RaceForm.stage = 1016;
				// The rival is dropped once passed by the two radii, which also clears the lane,
				// when more than 200 ahead, or when within one radius and not gaining by 0.2.
				if (rival != null) {
					float rivalGap;
					if (ahead == rival) {
						rivalGap = nearestGap;
					} else {
						rivalGap = gapTo(rival);
					}
					if (rivalGap <= -(getRadius() + rival.getRadius())) {
						rival = null;
						targetLane = -1;
					} else if (rivalGap > 200.0F) {
						rival = null;
					}
					if (rival != null && rivalGap <= getRadius() && speed - rival.speed < 0.2F) {
						rival = null;
					}
				}
				RaceForm.stage = 1017;
				if (ahead != null) {
					float closing = speed - ahead.speed;
					float clearance = Game.max(nearestGap - (getRadius() + ahead.getRadius()), 0.0F);
					if (rival != null && rival != ahead && clearance < getRadius() + rival.getRadius()) {
						rival = null;
					}
					RaceForm.stage = 1018;
					// Closing at 0.2 or more, with contact 2 to 20 ticks away or less than 20
					// units clear: the lane 40 past ahead is tried, then its mirror, as in
					// tryOvertake.
					if (closing >= 0.2F && closing != 0.0F) {
						float ticks = clearance / closing;
						if (2.0F <= ticks && (ticks < 20.0F || clearance < 20.0F)) {
							float lane = Float.NaN;
							int side = 1;
							if (trackPos > ahead.trackPos) {
								side = -1;
							}
							int first = (int) (ahead.trackPos + 40.0F * side);
							if (14 <= first && first <= 86 && isLaneFree(first)) {
								lane = first;
							} else {
								int second = (int) (-side * 40.0F + ahead.trackPos);
								if (14 <= second && second <= 86 && isLaneFree(second)) {
									lane = second;
								}
							}
							if (!Float.isNaN(lane)) {
								tryLane(Game.round(lane), ahead);
							}
						}
					}
					RaceForm.stage = 1019;
					// The rival is set when the clearance is 10 or more and within 40 plus min(5 +
					// 3 × speed, 30), and this racer is gaining.
					if (rival == null && Game.min(5.0F + speed * 3.0F, 30.0F) + 40.0F >= clearance && clearance >= 10.0F && 0.0F < closing) {
						rival = ahead;
					}
				}
				RaceForm.stage = 1020;
				// Drifts back toward the entry lane chosen by setSegment, moving in steps taken
				// from Game.min(40, distance). If the full step is refused, half a step and
				// then a quarter step are tried.
				if (rival == null && targetLane == -1 && overtakeTimer <= 0) {
					int current = getSegmentIndex();
					if (game.track.pieces[current].kind() == 0) {
						int lane = this.laneEntry;
						if (isReversed()) {
							lane = 100 - lane;
						}
						float abs = Math.abs(trackPos - lane);
						if (abs >= 5.0F) {
							int side;
							if (trackPos < lane) {
								side = 1;
							} else {
								side = -1;
							}
							int step = Game.min(40, (int) abs);
							boolean moved = tryLane((int) trackPos + step * side, null);
							if (!moved && !tryLane((int) trackPos + step / 2 * side, null)) {
								int base = (int) trackPos;
								tryLane(side * (step / 4) + base, null);
							}
						}
					}
				}
				RaceForm.stage = 1021;
				// passCount counts consecutive assist ticks for the effects layer; it restarts
				// when the assist stops or acceleration is cut.
				if (factor <= 0.0F || !assisted) {
					passCount = 0;
				}
				float delta = factor * accel;
				// Below maxSpeed, speed rises by factor × accel up to it; above, it closes a tenth
				// of the gap per tick, so 12 toward 10 drops 0.2.
				if (speed < maxSpeed) {
					if (speed == 0.0F && 1.0F * delta > 0.0F) {
						game.spawnEffect((int) (this.posX - Game.directions[direction][0] * 8.0F), (int) (this.posY - Game.directions[direction][1] * 8.0F), 2,
								-Game.directions[direction][0] * 2.0F, -Game.directions[direction][1] * 2.0F);
					}
					speed = Game.min(speed + 1.0F * delta, maxSpeed);
				} else if (speed > maxSpeed) {
					float change = (maxSpeed - speed) / 10.0F * 1.0F;
					if (-change > getBrakeStep()) {
						game.spawnEffect((int) this.posX, (int) this.posY, 0, velX, this.velY);
					}
					speed += change;
				}
				RaceForm.stage = 1022;
				Vector3 aim = new Vector3();
				try {
					// An arc marker (flag 8) aims at the point speed units further round its
					// circle; other path markers aim at their position; a lane marker (64) or no
					// path aims along the piece direction, which is also the fallback on any
					// exception.
					if (pathMarker != null && !pathMarker.hasFlag(64)) {
						if (pathMarker.hasFlag(8)) {
							float dx = this.posX - pathMarker.center[0];
							float dy = this.posY - pathMarker.center[1];
							// Distances are scaled by 10 before squaring and back after taking the
							// root.
							float distSq = dx / 10.0F * (dx / 10.0F) + dy / 10.0F * (dy / 10.0F);
							if (distSq > 0.0F) {
								float radius = Trig.sqrt(distSq) * 10.0F;
								if (4.0F <= Math.abs(radius - pathMarker.radius)) {
									replan = true;
								}
								if (radius > pathMarker.radius) {
									radius = pathMarker.radius;
								}
								float angle = Geometry.angleOf(dx / 10.0F, -dy / 10.0F);
								Trig.sin(angle);
								Trig.cos(angle);
								float circumference = 6.2831855F * radius;
								// The arc length at the current angle plus speed, in the direction
								// of turnSign, is turned back into the next angle on the circle.
								float arc = angle * circumference / 360.0F + speed * 1.0F * pathMarker.turnSign;
								if (!Float.isNaN(circumference)) {
									float nextAngle = arc * 360.0F / circumference;
									float targetX = pathMarker.center[0] + Game.round(Trig.sin(nextAngle) * radius);
									float centerZ = pathMarker.center[1];
									float targetZ = Game.round(-Trig.cos(nextAngle) * radius) + centerZ;
									aim.set(targetX - this.posX, 0.0F, targetZ - this.posY);
								}
							}
						} else {
							aim.set(pathMarker.position[0] - this.posX, 0.0F, pathMarker.position[1] - this.posY);
						}
						aim.normalize();
					} else {
						aim.set(Game.directions[pieceDirection][0], 0.0F, Game.directions[pieceDirection][1]);
					}
				} catch (Exception ignored) {
					aim.set(Game.directions[pieceDirection][0], 0.0F, Game.directions[pieceDirection][1]);
				}
				RaceForm.stage = 1023;
				// The turn limit per tick is target × 16 / speed², at most 16, with speed floored
				// at 1: target 11 at speed 8 gives 2.75 degrees. Arc markers add 2.
				float turnSpeed = speed;
				if (turnSpeed < 1.0F) {
					turnSpeed = 1.0F;
				}
				float target = getTargetSpeed();
				float turnSq = turnSpeed * turnSpeed;
				float maxTurn;
				if (turnSq <= 0.0F) {
					maxTurn = 16.0F;
				} else {
					maxTurn = Game.min(target * 16.0F / turnSq, 16.0F);
				}
				float wanted;
				if (pathMarker != null && pathMarker.hasFlag(16)) {
					wanted = pathMarker.heading;
				} else {
					// Aim vectors become a heading by subtracting 45, matching dirX/dirY, which
					// add it back.
					wanted = (Geometry.angleOf(aim.getX(), -aim.getZ()) - 45.0F + 360.0F) % 360.0F;
				}
				if (pathMarker != null && pathMarker.hasFlag(8)) {
					maxTurn += 2.0F;
				}
				// Wraps the wanted angle so the turn goes the shorter way; heading then moves by
				// at most maxTurn.
				float diff = Math.abs(heading - wanted);
				if (diff > 180.0F) {
					if (heading < wanted) {
						wanted -= 360.0F;
					} else {
						wanted += 360.0F;
					}
					diff = Math.abs(heading - wanted);
				}
				if (!(diff > maxTurn)) {
					maxTurn = diff;
				}
				if (heading < wanted) {
					heading += maxTurn * 1.0F;
				} else {
					heading -= maxTurn * 1.0F;
				}
				// Whole turns are added first so the modulo works on a non-negative value: -30
				// becomes 330.
				if (heading < 0.0F) {
					heading += (float) (((int) heading / -360 + 1) * 360);
				}
				heading %= 360.0F;
				RaceForm.stage = 1024;
				dirX = Trig.sin(heading + 45.0F);
				this.dirY = -Trig.cos(heading + 45.0F);
				RaceForm.stage = 1025;
				velX = dirX * speed;
				this.velY = this.dirY * speed;
				// Rebuilds the corner markers from the current position and heading. This happens
				// when the path marker's holdTicks ran out, or when the racer is 4 or more units
				// off the arc radius.
				if (replan) {
					// The new marker's holdTicks counts down once per drive tick and triggers the
					// next replan when it reaches zero.
					int hold = Easing.interpolate(5, 2, 10, (int) (speed - 10.0F), 0);
					// Only corner pieces replan: every marker is cleared and the line is rebuilt
					// from the racer's position and heading instead of the lane entry point.
					TrackMap track = game.track;
					if (track.pieces[getSegmentIndex()].kind() == 1) {
						markers.removeAllElements();
						Hero before = (Hero) track.pieces[(getSegmentIndex() - 1 + track.pieces.length) % track.pieces.length];
						Turret corner = (Turret) track.pieces[getSegmentIndex()];
						Hero current = (Hero) track.pieces[segment];
						Vector3[] beforeEdges = before.edge0;
						Vector3[] afterEdges = current.edge0;
						Vector3 cornerStart = corner.edge0Point;
						Vector3 cornerEnd = corner.edge1Point;
						Vector3 axis = current.normal;
						int sign = 1;
						Vector3 normal = this.laneNormal;
						Vector3 flippedNormal = new Vector3(normal);
						if (corner.usesEdge1()) {
							beforeEdges = before.edge1;
							afterEdges = current.edge1;
							cornerStart = corner.edge1Point;
							cornerEnd = corner.edge0Point;
							axis = before.normal;
							sign = -1;
							flippedNormal.set(-flippedNormal.getX(), -flippedNormal.getY(), -flippedNormal.getZ());
						}
						// Where the fallback entry marker sits along the corner edge, in percent:
						// 15 normally, 0 when |turn| is 2 or more, and -10 (before the edge
						// start) when the racer is already within 70 units of it (4900 = 70²).
						int entryPercent = 15;
						if (Trig.abs(corner.turn) >= 2.0F) {
							entryPercent = 0;
							float dx = cornerStart.getX() - this.posX;
							float dz = cornerStart.getZ() - this.posY;
							if (dx * dx + dz * dz < 4900.0F) {
								entryPercent = -10;
							}
						}
						try {
							float aimX = Trig.sin(heading + 45.0F);
							float aimY = -Trig.cos(heading + 45.0F);
							// The entry line here sits a fixed 10 percent in from the edge, not at
							// laneEntry.
							float entryShiftX = before.normal.getX() * sign * before.width * 10.0F / 100.0F;
							float axisZ = before.normal.getZ() * sign;
							float entryShiftZ = before.width * axisZ * 10.0F / 100.0F;
							Vector3 entryShift = new Vector3(entryShiftX, entryShiftZ);
							float exitShiftX = current.normal.getX() * sign * current.width * laneExit / 100.0F;
							float exitShiftZ = sign * current.normal.getZ() * current.width * laneExit / 100.0F;
							Vector3 exitShift = new Vector3(exitShiftX, exitShiftZ);
							float ownX = this.posX;
							float ownY = this.posY;
							Vector3 origin = new Vector3(ownX, ownY);
							float exitX = afterEdges[1].getX() + exitShift.getX();
							float exitZ = afterEdges[1].getZ() + exitShift.getZ();
							Vector3 exitPoint = new Vector3(exitX, exitZ);
							float farX = this.posX + 1000.0F * aimX;
							float farY = this.posY + 1000.0F * aimY;
							Vector3 far = new Vector3(farX, farY);
							float exitFarX = afterEdges[0].getX() + exitShift.getX() - Game.directions[current.direction][0] * 1000.0F;
							float edgeZ = afterEdges[0].getZ();
							float exitFarZ = exitShift.getZ() + edgeZ - Game.directions[current.direction][1] * 1000.0F;
							// The apex is where the racer's heading line meets the exit line.
							Vector3 apex = Geometry.lineIntersection(origin, far, exitPoint, new Vector3(exitFarX, exitFarZ));
							// A racer whose apex is behind it, or whose path to the apex crosses
							// the entry line, gets one fallback marker on the corner edge instead
							// of an arc.
							boolean direct;
							if (Geometry.dotProductAt(this.posX, this.posY, this.posX + aimX, this.posY + aimY, apex.getX(), apex.getZ()) < 0.0F) {
								direct = true;
							} else {
								direct = false;
							}
							if (!direct) {
								float entryAX = beforeEdges[0].getX() + entryShift.getX();
								float entryAZ = beforeEdges[0].getZ() + entryShift.getZ();
								Vector3 entryA = new Vector3(entryAX, entryAZ);
								float entryBX = beforeEdges[1].getX() + entryShift.getX();
								float entryBZ = beforeEdges[1].getZ() + entryShift.getZ();
								direct = Geometry.segmentsIntersect(origin, apex, entryA, new Vector3(entryBX, entryBZ));
							}
							// Flags 37 are 32 (hold countdown), 4 (advance segment) and 1 (path);
							// the marker points along the corner bisector.
							if (direct) {
								Body marker = new Body();
								float spanX = cornerEnd.getX() - cornerStart.getX();
								float spanZ = cornerEnd.getZ() - cornerStart.getZ();
								marker.position = new float[2];
								marker.position[0] = spanX * entryPercent / 100.0F + cornerStart.getX();
								marker.position[1] = spanZ * entryPercent / 100.0F + cornerStart.getZ();
								marker.direction = new float[]{corner.bisector.getX(), corner.bisector.getZ()};
								marker.flags = 37;
								marker.holdTicks = hold;
								curveNodes[0] = null;
								markers.addElement(marker);
							} else {
								// The exit point is moved to the racer's distance from the apex,
								// making both legs from the apex equal before the circles are
								// taken.
								float reachX = apex.getX() - origin.getX();
								float reachZ = apex.getZ() - origin.getZ();
								float reach = Trig.sqrt(reachX * reachX + reachZ * reachZ);
								Vector3 along = new Vector3();
								along.set(exitPoint.getX() - apex.getX(), 0.0F, exitPoint.getZ() - apex.getZ());
								along.normalize();
								float mirroredX = apex.getX() + along.getX() * reach;
								float apexZ = apex.getZ();
								exitPoint.set(mirroredX, 0.0F, reach * along.getZ() + apexZ);
								float[] outer = Geometry.incircle(origin.getX(), origin.getZ(), apex.getX(), apex.getZ(), exitPoint.getX(), exitPoint.getZ());
								if (outer[2] < 1.0F) {
									Body marker = new Body();
									marker.direction = Game.directions[corner.exitDirection];
									marker.position = new float[]{this.posX - marker.direction[0], this.posY - marker.direction[1]};
									marker.flags = 4;
									markers.addElement(marker);
								} else {
									float[] inner = Geometry.excircle(origin.getX(), origin.getZ(), apex.getX(), apex.getZ(), exitPoint.getX(), exitPoint.getZ(), null);
									System.arraycopy(outer, 0, curveFront, 0, 3);
									System.arraycopy(inner, 0, curveBack, 0, 3);
									curveNodes[0] = origin;
									curveNodes[1] = apex;
									curveNodes[2] = exitPoint;
									float pointX = inner[0] + (outer[0] - inner[0]) * laneMid / 100.0F;
									float pointZ = inner[1] + (outer[1] - inner[1]) * laneMid / 100.0F;
									float pointRadius = inner[2] + (outer[2] - inner[2]) * laneMid / 100.0F;
									// An infinite excircle radius falls back to the single edge
									// marker.
									if (Float.isInfinite(inner[2])) {
										markers.removeAllElements();
										float spanX = cornerEnd.getX() - cornerStart.getX();
										float spanZ = cornerEnd.getZ() - cornerStart.getZ();
										Body marker = new Body();
										marker.position = new float[2];
										marker.position[0] = spanX * entryPercent / 100.0F + cornerStart.getX();
										marker.position[1] = spanZ * entryPercent / 100.0F + cornerStart.getZ();
										marker.direction = new float[]{corner.bisector.getX(), corner.bisector.getZ()};
										marker.flags = 37;
										marker.holdTicks = hold;
										curveNodes[0] = null;
										markers.addElement(marker);
									} else {
										if (Geometry.dotProductAt(this.posX, this.posY, this.posX + aimX, this.posY + aimY, pointX, pointZ) < 0.0F) {
											float outerSide = Geometry.dotProductAt(this.posX, this.posY, this.posX + aimX, this.posY + aimY, outer[0], outer[1]);
											float innerSide = Geometry.dotProductAt(this.posX, this.posY, this.posX + aimX, this.posY + aimY, inner[0], inner[1]);
											if (outerSide < 0.0F) {
												outerSide = -1.0F * outerSide;
											}
											float ratio = 100.0F - outerSide * 100.0F / ((innerSide < 0.0F ? innerSide * -1.0F : innerSide) + outerSide);
											pointX = inner[0] + (outer[0] - inner[0]) * ratio / 100.0F;
											pointZ = inner[1] + (outer[1] - inner[1]) * ratio / 100.0F;
											float innerRadius = inner[2];
											pointRadius = ratio * (outer[2] - inner[2]) / 100.0F + innerRadius;
										}
										// From here the same arc marker as in setSegment is built,
										// from the racer's own line.
										float limit = Game.min(computeTurnRate(pointRadius, getTargetSpeed()), getSpeedCap(getSegmentIndex()));
										curvePoint[0] = pointX;
										curvePoint[1] = pointZ;
										curvePoint[2] = pointRadius;
										Body marker = new Body();
										markers.addElement(marker);
										marker.position = new float[2];
										marker.direction = Game.directions[corner.exitDirection];
										marker.flags = 15;
										marker.speedLimit = limit;
										float exitReach = Geometry.dotProductAt(apex.getX(), apex.getZ(), apex.getX() + Game.directions[current.direction][0],
												apex.getZ() + Game.directions[current.direction][1], pointX, pointZ);
										if (Trig.abs(corner.turn) <= 1.0F) {
											exitReach /= 2.0F;
										}
										marker.position[0] = apex.getX() + Game.directions[current.direction][0] * exitReach;
										float[] markerPosition = marker.position;
										float apexZ2 = apex.getZ();
										markerPosition[1] = exitReach * Game.directions[current.direction][1] + apexZ2;
										marker.radius = pointRadius;
										marker.center = new float[]{pointX, pointZ};
										marker.turnSign = corner.turn >= 0 ? 1 : -1;
										// When the racer is already past the corner start, the
										// marker holds a fixed heading along the next straight
										// instead (flags 21: 16, 4 and 1).
										if (Geometry.dotProductAt(cornerStart.getX(), cornerStart.getZ(), this.posX, this.posY, cornerStart.getX() + axis.getX(),
												cornerStart.getZ() + axis.getZ()) >= 0.0F) {
											marker.flags = 21;
											marker.heading = current.direction * 45;
											marker.center = null;
											curveNodes[0] = null;
										}
									}
								}
							}
						} catch (Exception ignored) {
							// Any exception in the rebuild leaves only the fallback edge marker.
							markers.removeAllElements();
							float spanX = cornerEnd.getX() - cornerStart.getX();
							float spanZ = cornerEnd.getZ() - cornerStart.getZ();
							Body marker = new Body();
							marker.position = new float[2];
							marker.position[0] = spanX * entryPercent / 100.0F + cornerStart.getX();
							marker.position[1] = spanZ * entryPercent / 100.0F + cornerStart.getZ();
							marker.direction = new float[]{corner.bisector.getX(), corner.bisector.getZ()};
							marker.flags = 37;
							marker.holdTicks = hold;
							curveNodes[0] = null;
							markers.addElement(marker);
						}
					}
				}
			}
			// update reads these for the walk frame and facing before clearing them.
			lastDx = velX;
			lastDy = this.velY;
			RaceForm.stage = 1026;
			// Lateral steering toward targetLane for any racer on a track: a step of 2, 1.5, 1 or
			// 0.5 for distances over 30, 20, 10 or less, quartered under speed 4, a third under 6,
			// halved under 8; 2 on flagged cells, 4 while boosting. Distance 25 at speed 5 gives
			// 0.5.
			if (targetLane != -1 && game.track != null) {
				float abs = Math.abs(trackPos - targetLane);
				float shift;
				if (abs > 30.0F) {
					shift = 2.0F;
				} else if (abs > 20.0F) {
					shift = 1.5F;
				} else if (abs > 10.0F) {
					shift = 1.0F;
				} else {
					shift = 0.5F;
				}
				if (speed < 4.0F) {
					shift /= 4.0F;
				} else if (speed < 6.0F) {
					shift /= 3.0F;
				} else if (speed < 8.0F) {
					shift /= 2.0F;
				}
				if (isBlocked(true)) {
					shift = 2.0F;
				}
				if (isBoosting()) {
					shift = 4.0F;
				}
				// Only the lane push's part along the racer's side axis is used, so the forward
				// component of velocity is unchanged.
				Vector3 normal = this.laneNormal;
				float sideX = this.dirY;
				float sideY = -dirX;
				float along;
				if (trackPos < targetLane) {
					along = Geometry.dotProduct(sideX, sideY, normal.getX() * shift, shift * normal.getZ());
				} else if (targetLane < trackPos) {
					along = Geometry.dotProduct(sideX, sideY, -normal.getX() * shift, shift * -normal.getZ());
				} else {
					along = 0.0F;
				}
				velX += sideX * along;
				this.velY = along * sideY + this.velY;
			}
			RaceForm.stage = 1027;
			// Slide velocity from collisions and avoidance is added after steering. It then decays
			// by 25% per tick, or 10% when getSurface is 2, and is zeroed once its squared
			// length is below 0.01.
			velX += slideX;
			this.velY += this.slideY;
			if (game.track != null) {
				float damping = 0.25F;
				if (getSurface() == 2) {
					damping = 0.1F;
				}
				slideX += -slideX * damping * 1.0F;
				float currentSlideY = this.slideY;
				this.slideY = damping * -this.slideY * 1.0F + currentSlideY;
				if (slideX * slideX + this.slideY * this.slideY < 0.010000001F) {
					this.slideY = 0.0F;
					slideX = 0.0F;
				}
			}
		}
	}

	/**
	 * Returns x, y, width and height of the first part of layer 0's frame, or null when nothing is
	 * drawn.
	 */
	public final int[] getSpriteBounds() {
		int[] bounds;
		if (drawCount <= 0) {
			bounds = null;
		} else {
			int layer = drawBuffer[0][0];
			// Layers 1 and 2 use the figure sheet (figureSheet, cars and people); layer 6 uses icons;
			// layer 4 uses effects. The bounds are those of the frame's first part.
			TileSet sheet = layer == 2 ? kind == 1 ? game.figureSheet : game.figureSheet : layer == 6 ? game.icons : layer == 4 ? game.effects : game.figureSheet;
			int[] first = sheet.frames[drawBuffer[0][3]].getFrame(drawBuffer[0][4], 0);
			bounds = new int[]{drawBuffer[0][5] + first[6], drawBuffer[0][6] + first[7], first[4], first[5]};
		}
		return bounds;
	}

	public final boolean isVisible() {
		return state != 1;
	}

	public final Driver getDriver() {
		return slot != -1 && kind != 1 ? game.drivers[slot] : null;
	}

	/**
	 * For kind 1, maps slot modulo 1000 into game.parts; getDriver maps slot into game.drivers for
	 * the other kinds. Both return null for the wrong kind or a slot of -1.
	 */
	public final Part getPart() {
		return slot != -1 && kind == 1 ? game.parts[slot % 1000] : null;
	}

	/**
	 * Nulls the command queue, the record ring and the draw layers; update, recordPosition and
	 * buildDrawList all use them, so release ends the racer's use.
	 */
	public final void release() {
		scratchInts = null;
		if (commands != null) {
			commands.removeAllElements();
		}
		commands = null;
		recordBuffer = null;
		drawBuffer = null;
	}

	public final float getCurrentTopSpeed() {
		return computeSpeed(true);
	}

	/**
	 * Speed 10 shows as 98.
	 */
	public final int getDisplaySpeed() {
		return (int) (speed * 9.8F);
	}

	public final int getDisplayPower() {
		return (int) (power * 9.8F);
	}

	/**
	 * Speed 20 passes all 7 thresholds and gives 7; a negative speed passes none and is clamped to
	 * 1.
	 */
	public final int speedBand() {
		int i;
		for (i = 0; i < speedThresholds.length && !(speed < speedThresholds[i]); i++) {
		}
		return Game.clamp(i, 1, speedThresholds.length);
	}

	/**
	 * A boost is the driver's pendingCourse being 5; drive clears it once boostTicks exceeds the
	 * level's limit.
	 */
	public final boolean isBoosting() {
		return carIndex != -1 && game.drivers[carIndex].pendingCourse == 5;
	}
}
