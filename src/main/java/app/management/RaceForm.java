/*
 * Runs the race screen. init loads the course and puts the player's entered cars and one AI car
 * per rival match row on the grid. update first pushes the practice-run dialog, then ranks and
 * ticks the cars every frame until none is still running; it then resolves the round and waits for
 * OK. paint centres the camera on the entered car and draws each visible track cell once, then the
 * cars' draw commands and the lap, place and speed overlay. The phase field orders these steps,
 * and dispose empties the shared car list and drops the track.
 */
package app.management;

import app.cup.Cup;
import app.cup.Driver;
import app.cup.Stage;
import app.cup.Team;
import app.game.Game;
import app.race.Cell;
import app.race.Creature;
import app.race.Racer;
import app.race.Squad;
import app.race.TrackMap;
import java.util.HashSet;
import java.util.Vector;
import ralrarex.android.data.AssetReader;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;

/**
 * The race screen (screenId 3): the round of the cup being raced (progress.ints[25]) on the course
 * of its circuit. The player's entered cars (the pairs of the race entry, ints[26..29]) and one car
 * per rival match row start on the grid; the entered car first does its practice run
 * (ManagementScreen kind 65), then the cars race their laps. At the end the round is resolved
 * (Cup.buildSchedule, which ranks the rows by the places the cars finished in), the prize is paid,
 * and OK hands back to the room, which runs the settlement. The menu command opens the race's menu
 * (kind 5), whose 放弃比赛 gives the cup up as the race entry's forfeit does.
 */
public final class RaceForm extends GameScreen {

	/** The step of Racer.drive being run (1000..1027); an error report can show where it stopped. */
	public static int stage;

	/** The cars in the race (Game.racerLists[1]). */
	private Vector cars;
	/** The entered car (Game.raceEntry): its practice run, the camera and the player's result. */
	private Racer player;
	/**
	 * Lap count from column 2 of the course row; it sizes every car's lapTimes, so it must be set
	 * before startCar runs.
	 */
	private int laps;
	/** -1 before the practice run, 0 racing, 1 race over (result shown). */
	private int phase;
	/**
	 * Ticks since the race ended; OK is only accepted once this passes 30.
	 */
	private int endTicks;
	/**
	 * 0-based place from Cup.rankOf, shown as place + 1.
	 */
	private int place;
	private int prize;
	/** The cells drawn in this paint: a cell lies in up to four grid buckets of the track. */
	private HashSet drawn = new HashSet();

	public RaceForm() {
		super(3);
	}

	@Override
	public final boolean init() {
		super.init();
		// progress.ints[25] picks the cup; its current team is the circuit, whose id picks both
		// the course file and the course row.
		Cup cup = gameState.cups[gameState.progress.ints[25]];
		Team circuit = cup.currentTeam();
		loadCourse(circuit.id);
		laps = Integer.parseInt(gameState.courses[circuit.id][2]);
		cars = gameState.racerLists[1];
		// The shared list is emptied because startCar uses its size as the grid slot.
		cars.removeAllElements();
		// The player's pairs: ints[26]/[27] and [28]/[29] are squad and car, -1 when absent.
		for (int i = 26; i <= 28; i += 2) {
			if (gameState.progress.ints[i] != -1) {
				Squad squad = gameState.squads[gameState.progress.ints[i]];
				Creature creature = gameState.creatures[gameState.progress.ints[i + 1]];
				Racer car = startCar(creature, squad.activeId, 0);
				car.squad = squad;
				car.squadIndex = squad.groupIndex;
				car.color = creature.color;
				// The entered car is the one whose creature is raceEntry[2]; if none matches,
				// player stays null and paint stops after the background.
				if (creature == gameState.raceEntry[2]) {
					player = car;
				}
			}
		}
		// A rival per match row of another team: its driver is column 2, its car the basic model
		// with stats 0..2 from columns 3..5 (the values Team.computeStrength rates).
		for (int i = 0; i < cup.matches.length; i++) {
			int[] row = cup.matches[i];
			// Rows with team 0 are the player's and get no rival car.
			if (row[0] != 0) {
				Creature creature = new Creature(row[2], 0, 0);
				// Every stat starts from the model's base value, then stats 0..2 are overwritten
				// by the row's columns 3..5.
				for (int s = 0; s < creature.baseStat.length; s++) {
					creature.baseStat[s] = creature.getModel().computeValue(-1, s);
				}
				for (int s = 0; s < 3; s++) {
					creature.baseStat[s] = row[3 + s];
				}
				creature.tier = creature.computeStat(3, true, true);
				startCar(creature, row[2], 1);
			}
		}
		// Ranked once here so every car has a distance before the first paint.
		rankCars();
		phase = -1;
		return true;
	}

	/**
	 * Puts a car on the grid behind the start line, two abreast, 40 apart. The courses run their
	 * straight 0 toward -x from the start line (orientation 3), so the grid faces that way.
	 */
	private Racer startCar(Creature creature, int driver, int ai) {
		// The list index is the grid slot: k=0 goes to start x+80, z-20; k=1 to x+80, z+20; k=2 to
		// x+120, z-20.
		int k = cars.size();
		Racer car = new Racer(1, 1000 + creature.modelIndex);
		car.carIndex = driver;
		car.aiControlled = ai;
		car.lapTimes = new long[laps];
		car.recording = true;
		car.setCarStats(creature);
		car.heading = 225;
		car.setPosition(gameState.track.startPoint.getX() + 80 + 40 * (k / 2), gameState.track.startPoint.getZ() + (k % 2 == 0 ? -20 : 20), 5);
		cars.addElement(car);
		// AI cars get their speed caps and first segment here; the player's cars get them in
		// update.
		if (ai != 0) {
			car.updateSpeedCaps();
			car.setSegment(1);
		}
		return car;
	}

	@Override
	public final boolean update() throws InterruptedException {
		super.update();
		if (phase == -1) {
			// The entered car's practice run; it sets the car's ranges and first segment.
			phase = 0;
			for (int i = 0; i < cars.size(); i++) {
				Racer car = (Racer) cars.elementAt(i);
				// The entered car is skipped: its practice run sets its ranges and first segment.
				if (car != player && car.aiControlled == 0) {
					car.updateSpeedCaps();
					car.setSegment(1);
				}
			}
			pendingDialog = new ManagementScreen(65);
			pendingDialog.car = player;
			return pushScreen(pendingDialog);
		}
		if (phase == 0) {
			// pendingDialog is the practice dialog until key 8 opens the race menu (kind 5); index
			// 0 chosen in that menu's sub-dialog gives the cup up. Message 139 is posted while
			// rounds remain, otherwise 138.
			if (pendingDialog.kind == 5 && pendingDialog.pendingDialog != null && pendingDialog.pendingDialog.selectedIndex == 0) {
				Cup cup = gameState.cups[gameState.progress.ints[25]];
				gameState.post(cup.index + 1 < cup.roundTable.length ? 139 : 138, cup.currentTeam().name, null);
				cup.resetSlot();
				return switchTo(gameState.mainForm);
			}
			if (Game.isPressed(8)) {
				pendingDialog = new ManagementScreen(5);
				return pushScreen(pendingDialog);
			}
			// Ranked before the tick, so the AI catch-up reads the current places.
			rankCars();
			if (!tick(cars)) {
				// Ranked again after the last tick, because finishRound ranks the rows by these
				// distances.
				rankCars();
				finishRound();
				phase = 1;
				endTicks = 0;
			}
			return true;
		}
		// Phase 1: the result stays on screen until OK.
		endTicks++;
		if (endTicks > 30 && display.isPressed(Display.OK)) {
			return switchTo(gameState.mainForm);
		}
		return true;
	}

	/**
	 * The race position of every car (Racer.distance, 0 = leader), which the catch-up of the AI
	 * cars reads: cars that completed by total time, then the rest by distance driven.
	 */
	private void rankCars() {
		// Each car's place is the number of cars ahead of it. A completed car is ahead of every
		// unfinished car, and of a completed car with a longer total time; among unfinished cars,
		// more progress is ahead. Ties count neither car, so two unfinished cars with equal
		// progress share a place.
		int n = cars.size();
		for (int i = 0; i < n; i++) {
			Racer a = (Racer) cars.elementAt(i);
			int ahead = 0;
			for (int j = 0; j < n; j++) {
				Racer b = (Racer) cars.elementAt(j);
				if (b != a && (b.completed ? !a.completed || b.totalTime < a.totalTime : !a.completed && b.progress > a.progress)) {
					ahead++;
				}
			}
			a.distance = ahead;
		}
	}

	/**
	 * Resolves the round: the player's match row (team 0) takes the entered driver, Cup.buildSchedule
	 * ranks every row by its car's place (Racer.distance) and sets progress.ints[17] for the room's
	 * settlement; the prize of the player's place is paid and goes on the driver's record.
	 */
	private void finishRound() {
		Cup cup = gameState.cups[gameState.progress.ints[25]];
		for (int i = 0; i < cup.matches.length; i++) {
			int[] row = cup.matches[i];
			// The player's row takes the entered driver before ranking, so the schedule credits
			// that driver.
			if (row[0] == 0) {
				row[2] = player.carIndex;
			}
		}
		cup.buildSchedule();
		// place 0 is the winner, which also counts as a win on the driver's record.
		place = cup.rankOf(cup.index);
		prize = cup.roundValue(cup.index, place);
		gameState.earn(prize);
		gameState.recordBalance(0, 0, prize);
		Driver driver = gameState.drivers[player.carIndex];
		driver.races++;
		if (place == 0) {
			driver.wins++;
		}
		driver.prizeMoney += prize;
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		int w = ScreenMetrics.width();
		int h = ScreenMetrics.height();
		g.setColor(Graphics.rgb(60, 140, 60));
		g.fillRect(0.0F, 0.0F, w, h);
		TrackMap track = gameState.track;
		if (track == null || player == null) {
			return;
		}
		// The camera keeps the entered car in the middle of the screen.
		int viewX = w / 2 - (int) player.posX;
		int viewY = h / 2 - (int) player.posY;
		// Grid buckets are 45 high and 60 wide; one extra bucket on each side is included, clamped
		// to the grid.
		int top = Game.clamp((-viewY - track.originY) / 45 - 1, 0, track.grid.length - 1);
		int bottom = Game.clamp((h - viewY - track.originY) / 45 + 1, 0, track.grid.length - 1);
		int left = Game.clamp((-viewX - track.originX) / 60 - 1, 0, track.grid[0].length - 1);
		int right = Game.clamp((w - viewX - track.originX) / 60 + 1, 0, track.grid[0].length - 1);
		// A cell lies in up to four buckets; drawn.add returns false for one already drawn this
		// paint.
		drawn.clear();
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				Cell[] cells = track.grid[row][col];
				if (cells == null) {
					continue;
				}
				for (int i = 0; i < cells.length; i++) {
					Cell cell = cells[i];
					Stage stage = cell.getTemplate();
					if (stage != null && drawn.add(cell)) {
						// groupId / 1000 picks the tile set and groupId % 1000 the tile within it.
						gameState.tileSets[stage.groupId / 1000].draw(g, cell.getScreenX() + viewX, cell.getScreenY() + viewY, stage.groupId % 1000, cell.getSubtype());
					}
				}
			}
		}
		gameState.clearPending();
		for (int i = 0; i < cars.size(); i++) {
			Racer car = (Racer) cars.elementAt(i);
			car.buildDrawList(viewX, viewY);
			for (int c = 0; c < car.drawCount; c++) {
				int[] cmd = car.drawBuffer[c];
				// A draw command with -1 in its second slot gets the car's list index.
				if (cmd[1] == -1) {
					cmd[1] = i;
				}
				gameState.drawCommand(0, cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[8]);
			}
		}
		// The view is set before drawLayer so the queued car commands are drawn with the same
		// camera offset as the track.
		gameState.setView(viewX, viewY, new int[] {0, 0, w, h});
		gameState.drawLayer(g, 0, -1);
		// The overlay is laid out in a 240×240 box centred on the screen.
		g.translate((w - 240) / 2, (h - 240) / 2);
		g.setColor(Graphics.rgb(255, 255, 255));
		// The lap shown is capped at laps, so with 3 laps and lapIndex 3 it reads 3/3.
		g.drawString(localize("<0>/<1>\u5708", Math.min(player.lapIndex + 1, laps) + "\t" + laps), 8.0F, 8.0F);
		g.drawString(localize("\u7b2c<0>\u4f4d", String.valueOf(player.distance + 1)), 8.0F, 24.0F);
		g.drawString(player.getDisplaySpeed() + "km/h", 232.0F, 8.0F, 4);
		if (phase == 1) {
			gameState.drawWindow(g, 160, 80, "\u6bd4\u8d5b\u7ed3\u675f");
			g.setColor(Graphics.rgb(0, 0, 60));
			g.drawString(localize("\u7b2c<0>\u540d", String.valueOf(place + 1)), 60.0F, 110.0F);
			g.drawString(localize("\u5956\u91d1 <0>", formatAmount("\u4e07\u5186", prize)), 60.0F, 130.0F);
		}
		g.translate(0, 0);
	}

	@Override
	public final boolean dispose() {
		// Clears the shared racer list and track so the next screen does not see this race's cars
		// or course.
		cars.removeAllElements();
		gameState.track = null;
		Game.resetState();
		return super.dispose();
	}

	/**
	 * Loads the course of circuit (circuits.txt row) from assets course/courseNN.dat, builds its
	 * pieces and makes it Game.track. Null when there is no such file.
	 */
	public static TrackMap loadCourse(int circuit) {
		// Circuit numbers below 10 get a leading zero: circuit 7 reads course07.dat and circuit 12
		// reads course12.dat.
		byte[] data = AssetReader.load("course/course" + (circuit < 10 ? "0" : "") + circuit + ".dat");
		if (data == null) {
			return null;
		}
		TrackMap track = new TrackMap();
		track.load(data);
		track.build();
		// init ignores the return value; paint reads gameState.track.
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
		// Each step runs over all cars before the next starts, so collisions see the velocities
		// every car has just set in drive.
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
		// Checked after the moves, so a car that completes its last lap in this tick already stops
		// the race.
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
