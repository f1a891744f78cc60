/*
 * Loads a track from a byte array and turns it into drawable tiles and a drivable road model. load
 * reads the header, the start point, two road-edge polylines, segment tables and a rows-by-columns
 * grid of cell stacks. build must run after load: it measures the map from the corner stacks and
 * files cells into coarse 60x45 pixel buckets. It then builds straights and corners from the edge
 * polylines and tunes a racing line through every corner. It ends by laying out waypoints with
 * distances measured along the track. replaceTile and build both bump game.mapVersion once the map
 * data has changed.
 */
package app.race;

import app.cup.Stage;
import app.game.Game;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.geometry.Geometry;
import ralrarex.android.math.Trig;
import ralrarex.android.math.Vector3;
import ralrarex.android.resource.StreamUtils;

public final class TrackMap {
	public int orientation; // Orientation
	/**
	 * Coarse buckets indexed [row][column], each 45 pixels high and 60 wide, holding every cell
	 * whose frame bounds overlap that area, in the order they were added.
	 */
	public Cell[][][] grid;
	/**
	 * Indexed by stage category; load fills only categories 5 and 6 and leaves every other slot as
	 * an empty array.
	 */
	public Cell[][] tilesByType;
	
	public int trackId; // Track identifier

	/**
	 * Cell stacks indexed [row][column]; an entry stays null where load read an empty tile that is
	 * not a map corner.
	 */
	private Cell[][][] tiles = new Cell[0][][];
	
	private boolean loading = false;
	private boolean ready = true;
	
	public int[] gridOffset;
	/**
	 * Two polylines, [side][point][x, y]; build reads edges[1][i] for every i below
	 * edges[0].length, so side 1 needs at least as many points as side 0.
	 */
	private int[][][] edges; // Road delimiters
	public int[][] points;
	public Vector3 startPoint; // Start point
	/**
	 * Set by build from the start point's position along the first straight, measured from the
	 * corner point of the last turret.
	 */
	public int startOffset; // Start offset
	public int[] offset;

	/**
	 * Built in pairs as straight, then the corner at that straight's far end, so even indices hold
	 * Hero and odd indices hold Turret.
	 */
	public Entity[] pieces; // Course pieces
	/**
	 * One entry per piece, in piece order.
	 */
	public Equipment[] waypoints;
	/**
	 * Sum of every waypoint length; each waypoint's distance is this running total taken before
	 * its own length is added.
	 */
	public float totalLength;

	/**
	 * Two tables read by load, each row holding four ints, with a matching row of two floats in
	 * segmentWeights.
	 */
	public int[][][] segmentData;
	public float[][][] segmentWeights;

	private boolean built;
	/**
	 * Scratch array reused by each tilesAt call.
	 */
	private int[] tileIndex = new int[2];
	/**
	 * Shared result array of cellRange, overwritten on every call, so callers must read it before
	 * calling cellRange again.
	 */
	private int[] cellBuffer = new int[4];
	private int[] scratchCell = new int[2];
	// Origin
	public int originX;
	/**
	 * originX and originY are the pixel position where bucket (0, 0) starts; build sets them.
	 */
	public int originY;
	// Map size
	public int mapWidth; // Map width
	public int mapHeight; // Map height

	Game game = Game.getInstance();

	/**
	 * Appends the cell to every bucket its frame bounds cover; adding the same cell twice leaves
	 * it listed twice.
	 */
	private void addTile(Cell cell) {
		int[] range = cellRange(cell);
		if (range != null)
			for (int i = 0; i < range[2]; i++)
				for (int j = 0; j < range[3]; j++) {
					// cellRange returns column data first, so here y ends up holding the column
					// index and x the row index, matching grid[row][column].
					int y = range[0] + i;
					int x = range[1] + j;
					if (grid[x][y] == null)
						grid[x][y] = new Cell[] { cell };
					else {
						// The bucket is copied into an array one slot longer with the new cell
						// last, so earlier cells keep their order.
						Cell[] buffer = new Cell[grid[x][y].length + 1];
						System.arraycopy(grid[x][y], 0, buffer, 0, grid[x][y].length);
						buffer[buffer.length - 1] = cell;
						grid[x][y] = buffer;
					}
				}
	}

	/**
	 * Returns {first column, first row, column count, row count} of the buckets under the cell's
	 * frame, or null when the cell is null or its bounds can't be read. Counts are at least 1, and
	 * both ends are clamped to the grid.
	 */
	private int[] cellRange(Cell cell) {
		if (cell == null)
			return null;
		Stage stage = cell.getTemplate();
		short[] data = null;
		// Any failure while looking up the frame is swallowed, so the method then returns null and
		// the cell is simply not placed.
		try {
			data = Game.boundsOf(stage.getBoard().getFrame(cell.getSubtype(), 0));
		} catch (Exception ex) {
		}
		if (data == null)
			return null;
		int px = data[0] + cell.getScreenX();
		int py = data[1] + cell.getScreenY();
		px -= originX;
		py -= originY;
		// Example: px = 130 with a width of 70 gives first column 130 / 60 = 2 and last column 199
		// / 60 = 3, so the count is 2.
		int cellx = Game.clamp(px / 60, 0, grid[0].length - 1);
		int celly = Game.clamp(py / 45, 0, grid.length - 1);
		int cellx2 = Game.clamp((px + data[2] - 1) / 60, 0, grid[0].length - 1);
		int celly2 = Game.clamp((data[3] + py - 1) / 45, 0, grid.length - 1);

		cellBuffer[0] = cellx;
		cellBuffer[1] = celly;
		cellBuffer[2] = Game.max(cellx2 - cellx + 1, 1);
		cellBuffer[3] = Game.max(celly2 - celly + 1, 1);
		return cellBuffer;
	}

	
	private static int[][] directions = new int[][] { { 0, 4, 4, 4 }, { 0, 9, 2, 5 }, { 0, 6, 8, 10 }, { 0, 1, 7, 3 } };
	
	/**
	 * Needs tiles, edges and startPoint from load, in that order of calls. Computes the map bounds
	 * and buckets, then straights (Hero) and corners (Turret), corner lane percentages, turn
	 * circles and finally waypoints.
	 */
	public final void build() {
		/*************/
		/* Get Size */
		/*************/
		int width = tiles[0].length - 1;
		// These are the last column and row indices; each of the four corner stacks must hold a
		// first cell, which load makes sure of.
		int height = tiles.length - 1;
		/****************************/
		/* Get origin and dimension */
		/****************************/
		// Left
		int left = tiles[height][0][0].getScreenX();
		// Right
		int right = tiles[0][width][0].getScreenX() + 60;
		// Top
		int top = tiles[0][0][0].getScreenY();
		// Bottom
		int bottom = tiles[height][width][0].getScreenY() + 29;
		// Example: with top = 100, originY = 71; with bottom = 300, mapHeight = 300 + 29 - 71 - 15
		// = 243, which needs (243 + 44) / 45 = 6 bucket rows.
		originX = left;
		originY = top - 29;
		mapWidth = right - originX;
		mapHeight = bottom + 29 - originY - 15;

		built = true;
		/******************************/
		/* Reset graphic section grid */
		/******************************/
		grid = new Cell[(mapHeight + 45 - 1) / 45][(mapWidth + 60 - 1) / 60][];
		// Fill grids
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].length; j++)
				if (tiles[i][j] != null)
					for (int k = 0; k < tiles[i][j].length; k++) {
						Cell cell = tiles[i][j][k];
						if (cell == null)
							continue;
						// Cells go in from the bottom of the stack upward; the first cell that is
						// not passable is still added, but nothing above it is.
						addTile(cell);
						if (!cell.isPassable())
							break;
					}

		/***********************/
		/* Build road segments */
		/***********************/
		int[][] edge0 = edges[0];
		// The road is a closed loop: straight i runs from edge point i to point i + 1, and the
		// last one wraps back to point 0.
		int[][] edge1 = edges[1];
		Hero[] heroes = new Hero[edge0.length];
		// Create heroes
		for (int i = 0; i < edge0.length; i++) {
			int[] e1 = edge0[i];
			int[] e2 = edge0[(i + 1) % edge0.length];
			int[] e3 = edge1[i];
			int[] e4 = edge1[(i + 1) % edge1.length];

			Hero hero = new Hero(this);
			hero.edge0 = new Vector3[] { new Vector3(e1[0], e1[1]),
					new Vector3(e2[0], e2[1]) };
			hero.edge1 = new Vector3[] {
					new Vector3(e3[0], e3[1]),
					new Vector3(e4[0], e4[1]) };
			Vector3 midpoint = new Vector3(e1[0] + (e2[0] - e1[0]) / 2,
					e1[1] + (e2[1] - e1[1]) / 2);
			// The road width is the distance from the midpoint of the side-0 segment to its
			// projection onto the side-1 segment's line; points carry their second coordinate
			// through getZ.
			Vector3 projection = Geometry.projectPoint(hero.edge1[0], hero.edge1[1], midpoint);
			int roadWidth = (int) Trig.sqrt((midpoint.getZ() - projection.getZ())
					* (midpoint.getZ() - projection.getZ()) + (midpoint.getX() - projection.getX())
					* (midpoint.getX() - projection.getX()));
			hero.width = roadWidth;
			Vector3 edgeDirection = new Vector3(hero.edge0[1].getX()
					- hero.edge0[0].getX(), hero.edge0[1].getZ()
					- hero.edge0[0].getZ());
			// The angle is turned by 45 degrees and kept non-negative, then (a + 22) / 45 rounds
			// it to the nearest 45-degree step, wrapped to 0..7, used to index Game.directions.
			hero.direction = (int) (Geometry.angleOf(edgeDirection.getX(), -edgeDirection.getZ()) - 45 + 360) % 360;
			// Example: an angle of 100 gives (100 - 45 + 360) % 360 = 55, then (55 + 22) / 45 = 1.
			hero.direction = (hero.direction + 22) / 45 % 8;
			// Set normal direction
			hero.normal.set(e2[1] - e1[1], 0, -(e2[0] - e1[0]));
			hero.normal.normalize();
			// For orientations 0 and 1 every normal is flipped.
			if (isLooped())
				hero.normal.set(-hero.normal.getX(), -hero.normal.getY(), -hero.normal.getZ());
			// Set straight length
			float edge0LengthSq = (hero.edge0[1].getX() - hero.edge0[0].getX())
					* (hero.edge0[1].getX() - hero.edge0[0].getX());
			edge0LengthSq += (hero.edge0[1].getZ() - hero.edge0[0].getZ())
					* (hero.edge0[1].getZ() - hero.edge0[0].getZ());
			float edge1LengthSq = (hero.edge1[1].getX() - hero.edge1[0].getX())
					* (hero.edge1[1].getX() - hero.edge1[0].getX());
			edge1LengthSq += (hero.edge1[1].getZ() - hero.edge1[0].getZ())
					* (hero.edge1[1].getZ() - hero.edge1[0].getZ());
			// Straight length is the shorter of the two edge segment lengths.
			if (edge0LengthSq < edge1LengthSq)
				hero.length = (int) Trig.sqrt(edge0LengthSq);
			else
				hero.length = (int) Trig.sqrt(edge1LengthSq);
			heroes[i] = hero;
		}

		Turret[] turrets = new Turret[edge0.length];
		// Create turrets
		for (int i = 0; i < edge0.length; i++) {
			// Build turret
			int[] e1 = edge0[i];
			int[] e2 = edge1[i];
			Hero prvHero, curHero;
			// Corner i sits at edge point i, between the straight that ends there (i - 1, wrapped)
			// and the one that starts there.
			prvHero = heroes[(i - 1 + heroes.length) % heroes.length];
			curHero = heroes[i];
			Turret turret = new Turret(this);
			turret.entryDirection = prvHero.direction;
			turret.exitDirection = curHero.direction;
			// The 8-step difference is wrapped into -3..4; example: entry 7, exit 1 gives -6 + 8 =
			// 2, and entry 1, exit 7 gives 6 - 8 = -2.
			turret.turn = turret.exitDirection - turret.entryDirection;
			if (turret.turn <= -4)
				turret.turn += 8;
			else if (turret.turn > 4)
				turret.turn -= 8;
			turret.edge0Point.set(e1[0], 0, e1[1]);
			turret.edge1Point.set(e2[0], 0, e2[1]);
			// Sum of the entry and exit direction vectors, normalized, so it points halfway
			// between them.
			turret.bisector = new Vector3(Game.directions[turret.entryDirection][0] + Game.directions[turret.exitDirection][0],
							Game.directions[turret.entryDirection][1] + Game.directions[turret.exitDirection][1]);
			turret.bisector.normalize();
			turrets[i] = turret;
		}
		pieces = new Entity[heroes.length
				+ turrets.length];
		// Each pass writes two slots, giving [H0, T1, H1, T2, ..., T0]: straight i is followed by
		// the corner at its far end, and the last slot holds corner 0.
		for (int i = 0, k = 0; i < heroes.length; i++, k++) {
			pieces[k] = heroes[i];
			pieces[++k] = turrets[(i + 1) % turrets.length];
		}

		// set turret base stats
		for (int i = 0; i < turrets.length; i++) {
			Turret turret = turrets[i];
			// Lane values are percentages of road width used below: entry and exit offset the
			// straights, and mid blends between two circles. Gentle turns of one step start with a
			// mid value of 40 instead of 10.
			turret.laneEntry = 85;
			turret.laneMid = 10;
			turret.laneExit = 85;
			if (Trig.abs(turret.turn) <= 1.0f)
				turret.laneMid = 40;
		}

		// find turn centers and radii
		float[][] centers = (float[][]) Array.newInstance(float.class, new int[] { turrets.length, 3 });
		for (int i = 0; i < turrets.length; i++) {
			Turret turret1 = turrets[i];
			Vector3 targetFrom, targetTo;
			targetFrom = turret1.edge0Point;
			targetTo = turret1.edge1Point;
			// Each corner gets a circle whose diameter is the segment between its two edge points;
			// the order of the two points changes neither the centre nor the radius.
			if (turrets[i].usesEdge1()) {
				targetFrom = turret1.edge1Point;
				targetTo = turret1.edge0Point;
			}
			float dx = targetTo.getX() - targetFrom.getX();
			float dy = targetTo.getZ() - targetFrom.getZ();
			centers[i][0] = targetFrom.getX() + dx / 2.0f;
			centers[i][1] = targetFrom.getZ() + dy / 2.0f;
			centers[i][2] = Trig.sqrt(dy * dy + dx * dx) / 2.0f;
			// One-step turns get twice the radius, so they count as close to their neighbours from
			// farther away.
			if (Trig.abs(turret1.turn) <= 1.0f)
				centers[i][2] *= 2.0f;
		}
		for (int i = 0; i < turrets.length; i++) {
			Turret turret1 = turrets[i];
			Turret turret2 = turrets[(i + 1)
					% turrets.length];
			float[] center1 = centers[i];
			float[] center2 = centers[(i + 1)
					% turrets.length];

			// An S-bend of one step each way only widens the exit to 50 and skips the distance
			// test.
			if ((turret1.turn == 1 && turret2.turn == -1)
					|| (turret1.turn == -1 && turret2.turn == 1)) {
				turret1.laneExit = 50;
				continue;
			}
			float dx = center2[0] - center1[0];
			float dy = center2[1] - center1[1];
			// Squared distances are compared with squared multiples of the summed radii; example:
			// radii 20 and 30 give ray = 50, so centres 80 apart (6400 < 10000) fall in the 2x
			// band and get exit 10.
			float dis = dx * dx + dy * dy;
			float ray = center1[2] + center2[2];
			if (dis < (1.00f * ray) * (1.00f * ray)) {
				turret1.laneEntry = 95;
				turret1.laneExit = 10;
				if (Trig.abs(turret2.turn) <= 1)
					turret1.laneExit = 40;
			} else if (dis < (2.00f * ray) * (2.00f * ray)) {
				turret1.laneExit = 10;
				if (Trig.abs(turret2.turn) <= 1)
					turret1.laneExit = 40;
			} else if (dis < (3.00f * ray) * (ray * 3.00f)) {
				turret1.laneExit = 50;
			}
		}

		// tighten close consecutive turns
		for (int i = 0; i < turrets.length; i++) {
			Turret turret1 = turrets[i];
			Turret turret2 = turrets[(i + 1)
					% turrets.length];
			Vector3 t1From;
			Vector3 t2From;
			t1From = turret1.edge0Point;
			t2From = turret2.edge0Point;
			if (turrets[i].usesEdge1()) {
				t1From = turret1.edge1Point;
				t2From = turret2.edge1Point;
			}

			float dx = t2From.getX() - t1From.getX();
			float dy = t2From.getZ() - t1From.getZ();
			// Corners whose inner points are less than 70 apart and whose turns add up to 3 in
			// either direction are pulled in hard: entry 5, exit 10.
			if (dy * dy + dx * dx < 70 * 70 && 
			    Trig.abs(turret2.turn + turret1.turn) == 3) {
				turret1.laneEntry = 5;
				turret1.laneExit = 10;
			}
		}

		((Turret) pieces[1]).laneEntry = 70;
		((Turret) pieces[pieces.length - 1]).laneExit = 70;
		// Runs after all lane tuning, including the 70 overrides just above on pieces[1] (entry)
		// and the last piece (exit), both of which border straight H0.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].kind() != 1)
				continue;
			Turret t1;
			Hero prvHero, curHero;
			prvHero = (Hero) pieces[(i - 1 + pieces.length) % pieces.length];
			t1 = (Turret) pieces[i];
			curHero = (Hero) pieces[(i + 1) % pieces.length];
			Vector3[] u1 = prvHero.edge0;
			Vector3[] u2 = curHero.edge0;
			Vector3 cur0 = t1.edge0Point;
			int sign;
			// The side used by the corner picks which polylines and which corner point are used;
			// sign flips the normal offsets for side 1.
			if (t1.usesEdge1()) {
				u1 = prvHero.edge1;
				u2 = curHero.edge1;
				cur0 = t1.edge1Point;
				sign = -1;
			} else {
				sign = 1;
			}
			int pHit = t1.laneEntry;
			int pAcc = t1.laneExit;
			int pDmg = t1.laneMid;
			// 3. find intersection of (b1; right) and (b2; left)
			Vector3 b1 = new Vector3(prvHero.normal.getX()
					* sign * prvHero.width * pHit / 100.0f,
					(prvHero.normal.getZ() * sign * prvHero.width)
							* pHit / 100.0f);
			// b1 and b2 shift the previous and next straights along their normals by laneEntry and
			// laneExit percent of their widths.
			Vector3 b2 = new Vector3(curHero.normal.getX()
					* sign * curHero.width * pAcc / 100.0f,
					(sign * curHero.normal.getZ() * curHero.width)
							* pAcc / 100.0f);
			// m1 is the start of the shifted previous straight and m2 the end of the shifted next
			// one.
			Vector3 m1 = new Vector3(u1[0].getX() + b1.getX(),
					u1[0].getZ() + b1.getZ());
			Vector3 m2 = new Vector3(u2[1].getX() + b2.getX(),
					u2[1].getZ() + b2.getZ());

			// n1 and n2 stretch each shifted straight 1000 units toward the corner so their lines
			// are sure to meet near it.
			Vector3 n1 = new Vector3(u1[1].getX() + b1.getX()
					+ Game.directions[prvHero.direction][0] * (1000.0f),
					u1[1].getZ()
							+ b1.getZ()
							+ Game.directions[prvHero.direction][1] * (1000.0f));
			Vector3 n2 = new Vector3(u2[0].getX() + b2.getX()
					- Game.directions[curHero.direction][0] * (1000.0f),
					u2[0].getZ() + b2.getZ()
							- Game.directions[curHero.direction][1] * (1000.0f));

			// ps is where the two shifted straights meet, the outer corner of the racing-line
			// triangle.
			Vector3 ps = Geometry.lineIntersection(m1, n1, m2, n2);

			// 4. find intersection of targeting direction
			Vector3 target1 = new Vector3();
			// The target line's direction is halfway between entry and exit: example: turn 2 uses
			// direction entry + 1, while turn 3 averages directions entry + 1 and entry + 2.
			int cur = (t1.turn + 8) % 8;
			if (cur % 2 == 0)
				target1
						.set(Game.directions[(cur / 2 + t1.entryDirection)
								% 8][0], 0,
								Game.directions[(cur / 2 + t1.entryDirection) % 8][1]);
			else {
				int k1 = (cur / 2 + t1.entryDirection)
						% 8;
				int k2 = (k1 + 1)
						% 8;
				float xd = Game.directions[k1][0]
						+ (Game.directions[k2][0] - Game.directions[k1][0])
						/ 2.0f;
				float zd = Game.directions[k1][1]
						+ (Game.directions[k2][1] - Game.directions[k1][1])
						/ 2.0f;
				target1.set(xd, 0, zd);
			}
			// v1 and v2 reach 1000 units each way from the corner point, so only the line through
			// it matters, not the sign of target1.
			Vector3 v1 = new Vector3(cur0.getX() - target1.getX()
					* 1000.0f, cur0.getZ() - target1.getZ() * (1000.0f));
			Vector3 v2 = new Vector3(cur0.getX() + target1.getX()
					* 1000.0f, cur0.getZ() + target1.getZ() * (1000.0f));
			// ps2 and ps3 are where the incoming and outgoing shifted lines cross that target
			// line, closing the triangle with ps.
			Vector3 ps2 = Geometry.lineIntersection(m1, ps, v1, v2);

			// 5. intersection of right angle with targeting dir and sector angle
			Vector3 ps3 = Geometry.lineIntersection(ps, m2, v1, v2);

			// Two circles are fitted to the triangle: cs is its incircle and sr is from
			// Geometry.excircle.
			float[] cs = Geometry.incircle(ps2.getX(), ps2.getZ(), ps.getX(), ps.getZ(), ps3.getX(), ps3.getZ());
			float[] sr = Geometry.excircle(ps2.getX(), ps2.getZ(), ps.getX(), ps.getZ(), ps3.getX(), ps3.getZ(), null);

			// 6. apply result
			t1.centerX = sr[0] + (cs[0] - sr[0]) * pDmg / 100.0f;
			t1.centerZ = sr[1] + (cs[1] - sr[1]) * pDmg / 100.0f;
			t1.radius = sr[2] + (cs[2] - sr[2]) * pDmg / 100.0f;
			// limit the radius by how sharp the turn is
			float maxRadius = 5000.0f;
			int turn = Math.abs(t1.turn);
			// Example: exit 85 on a two-step turn caps the radius at 300; the same values on a
			// one-step turn cap it at 600.
			if (pAcc <= 10 && pDmg <= 10)
				maxRadius = 60.0f;
			else if (pAcc <= 50)
				maxRadius = 120.0f;
			else if (turn > 1)
				maxRadius = 300.0f;
			if (turn <= 1)
				maxRadius *= 2.0f;
			if (t1.radius >= maxRadius) {
				// Steps laneMid up from its value until a radius falls below maxRadius or laneMid
				// reaches 90; the result is stored as laneMid and the circle is recomputed from
				// it.
				for (; pDmg < 90 && t1.radius >= maxRadius; pDmg++)
					t1.radius = sr[2] + (cs[2] - sr[2]) * pDmg / 100.0f;
				t1.laneMid = pDmg;
				t1.centerX = sr[0] + (cs[0] - sr[0]) * pDmg / 100.0f;
				t1.centerZ = sr[1] + (cs[1] - sr[1]) * pDmg / 100.0f;
				t1.radius = sr[2] + (cs[2] - sr[2]) * pDmg / 100.0f;
			}
		}

		// Build waypoints
		Vector chains = new Vector();
		// A seed taken from the last corner, T0, so the first straight measures its length from
		// T0's corner point.
		Turret endTarget = (Turret) pieces[pieces.length - 1];
		Equipment firstChain = new Equipment(this);

		if (!endTarget.usesEdge1())
			firstChain.cornerPoint = endTarget.edge0Point;
		else
			firstChain.cornerPoint = endTarget.edge1Point;
		firstChain.gatePoint =
			firstChain.cornerPoint;

		firstChain.gateDirection = new Vector3(Game.directions[endTarget.exitDirection][0], Game.directions[endTarget.exitDirection][1]);

		totalLength = 0;
		// One waypoint per piece, in piece order; distance is the distance along the track where
		// each begins.
		for (int i = 0; i < pieces.length; i++) {
			// The previous waypoint supplies the point this straight's length is measured from.
			Equipment prv = chains.size() > 0 ? (Equipment) chains
					.lastElement() : firstChain;
			if (pieces[i].kind() == 0) {
				Hero hero = (Hero) pieces[i];
				Turret targetTurret = (Turret) pieces[(i + 1) % pieces.length];
				Equipment chain = new Equipment(this);
				if (!targetTurret.usesEdge1())
					chain.gatePoint = targetTurret.edge0Point;
				else
					chain.gatePoint = targetTurret.edge1Point;

				// The gate direction is the sum of the straight's direction and the next corner's
				// exit direction; it is not normalized.
				chain.gateDirection = new Vector3(Game.directions[hero.direction][0] + Game.directions[targetTurret.exitDirection][0], Game.directions[hero.direction][1] + Game.directions[targetTurret.exitDirection][1]);

				Vector3 v1 = prv.gatePoint;
				Vector3 v2 = chain.gatePoint;
				// The length comes from Geometry.dotProductAt of the previous gate point, that
				// point shifted by the straight's direction vector, and this gate point.
				float dist = Geometry.dotProductAt(v1.getX(), v1.getZ(), v1.getX() + Game.directions[hero.direction][0], v1.getZ() + Game.directions[hero.direction][1], v2.getX(), v2.getZ());
				chain.length = dist;
				chain.distance = totalLength;

				chain.direction = hero.direction;

				chains.addElement(chain);
				// Applies only to the first straight, so the start point is measured from the same
				// point as H0's length.
				if (i == 0)
					startOffset = (int) Geometry.dotProductAt(v1.getX(), v1.getZ(), v1.getX() + Game.directions[hero.direction][0], v1.getZ() + Game.directions[hero.direction][1], startPoint
							.getX(), startPoint.getZ());
				totalLength += dist;
			} else {
				Hero srcHero = (Hero) pieces[(i - 1 + pieces.length) % pieces.length];
				Turret turret = (Turret) pieces[i];
				Hero trgHero = (Hero) pieces[(i + 1) % pieces.length];
				Equipment chain = new Equipment(this);
				if (!turret.usesEdge1())
					chain.cornerPoint = turret.edge0Point;
				else
					chain.cornerPoint = turret.edge1Point;
				chain.gatePoint = chain.cornerPoint;

				chain.gateDirection = new Vector3(Game.directions[turret.exitDirection][0], Game.directions[turret.exitDirection][1]);

				// The axes follow the corner's side: the straights' normals as-is for side 0,
				// negated for side 1.
				if (!turret.usesEdge1()) {
					chain.fromAxis = srcHero.normal;
					chain.toAxis = trgHero.normal;
				} else {
					chain.fromAxis = new Vector3(-srcHero.normal.getX(),
							-srcHero.normal.getZ());
					chain.toAxis = new Vector3(-trgHero.normal.getX(),
							-trgHero.normal.getZ());
				}
				chain.fromNormal = srcHero.normal;
				chain.toNormal = trgHero.normal;
				chain.sweep = Geometry.angleBetween(chain.fromAxis.getX(),
						chain.fromAxis.getZ(), chain.toAxis.getX(),
						chain.toAxis.getZ());
				// Sweeps above 180 are moved into negative degrees so the sign gives the turn's
				// sense.
				if (chain.sweep > 180.0f)
					chain.sweep -= 360.0f;
				chain.distance = totalLength;
				// p1 and p2 are the corner point pushed a full road width along each straight's
				// normal; the fitted circle sets the corner's length.
				Vector3 p1 = new Vector3(
						chain.cornerPoint.getX() 
								+ srcHero.normal.getX() * srcHero.width,
						chain.cornerPoint.getZ() 
								+ srcHero.normal.getZ() * srcHero.width);
				Vector3 p2 = new Vector3(
						chain.cornerPoint.getX() 
								+ trgHero.normal.getX() * trgHero.width,
						chain.cornerPoint.getZ() 
								+ trgHero.normal.getZ() * trgHero.width);
				float[] arc = Geometry.excircle(chain.cornerPoint.getX(), chain.cornerPoint.getZ(), p1.getX(), p1.getZ(), p2.getX(), p2.getZ(), null);
				// Arc length is arc[2] times pi.
				float dst = arc[2] * 3.1415927f;
				chain.length = dst;
				chains.addElement(chain);
				totalLength += dst;
			}
		}
		// The waypoints come from the list in insertion order, which is piece order.
		waypoints = new Equipment[chains.size()];
		for (int i = 0; i < waypoints.length; i++)
			waypoints[i] = (Equipment) chains.elementAt(i);
		
		// Bumps the shared map counter that replaceTile also bumps.
		game.mapVersion++;
	  }

	/**********************************/
	/* Removes a cell from its tile   */
	/**********************************/
	  
	public final void replaceTile(Cell target) {
	    // Plays an effect at the cell's screen position offset by (30, 15), then takes the cell
	    // out of the buckets and out of its tile stack.
	    game.spawnEffect(target.getScreenX() + 30, target.getScreenY() + 15, 3, 0.0F, 0.0F);
	    int mx = target.getColumn();
	    int my = target.getRow();
	   
	    /******************************/
	    /* Remove the cell from graph */
	    /******************************/
	    int[] ci = cellRange(target);
	    // Recomputes the same range addTile used, so the cell's frame bounds must not have changed
	    // since it was added, or buckets keep it.
	    if (ci != null)
	      for (int i = 0; i < ci[2]; i++)
	    	  for (int j = 0; j < ci[3]; j++) {
	    		  int y = ci[0] + i;
	    		  int x = ci[1] + j;
	    		  if (grid[x][y] != null) {
	    			  int si = -1;
	    			  // Only the first matching entry in each bucket is removed.
	    			  for (int k = 0; k < grid[x][y].length; k++)
	    				  if (target == grid[x][y][k]) {
		    				  si = k;
		    				  break;
	    				  }
	    			  if (si != -1) {
	    				  Cell[] tiles1 = new Cell[grid[x][y].length - 1];
	    				  int c = 0;
	    				  for (int k = 0; k < grid[x][y].length; k++)
	    					  if (k != si)
	    						  tiles1[c++] = grid[x][y][k];
	    				  grid[x][y] = tiles1;
	    			  }
	    		  }
	    	  }
	    /************************/
	    /* Substitute the cells */
	    /************************/
	    Vector ls = new Vector();
	    // The stack is rebuilt from every other cell in its original order.
	    Cell[] stack = tiles[my][mx];
	    for (int i = 0; i < stack.length; i++)
	      if (target != stack[i])
	        ls.addElement(stack[i]);
	    // A tile never becomes empty: if the target was its only cell, the target is switched to
	    // type (0, 0), added back to the buckets and kept as the sole cell.
	    if (ls.size() == 0) {
	      target.setType(0, 0);
	      addTile(target);
	      ls.addElement(target);
	    }
	    tiles[my][mx] = new Cell[ls.size()];
	    for (int i = 0; i < ls.size(); i++)
	      tiles[my][mx][i] = (Cell) ls.elementAt(i);
	    game.mapVersion++;
	  }

	  /**
	   * Reads the whole track in a fixed order and replaces tiles, edges, points, segments and
	   * tilesByType; build must run afterwards to derive the buckets and road pieces.
	   */
	  public final void load(byte[] data) {
	    loading = true;
	    Game.resetState();
	    ByteArrayInputStream in = null;
	    try {
	      in = new ByteArrayInputStream(data);
	      int w = 0;
	      int h = 0;
	      // Width and height are read as unsigned bytes, so each can be 0..255.
	      w = StreamUtils.readByte(in) & 0xFF;
	      h = StreamUtils.readByte(in) & 0xFF;
	      trackId = StreamUtils.readByte(in);

	      offset = new int[2];
	      offset[0] = StreamUtils.readByte(in);
	      offset[1] = StreamUtils.readByte(in);
	      orientation = StreamUtils.readByte(in);
	      // A byte count is followed by that many pairs of shorts.
	      points = new int[StreamUtils.readByte(in)][2];
	      for (int i = 0; i < points.length; i++) {
	        points[i][0] = StreamUtils.readShort(in);
	        points[i][1] = StreamUtils.readShort(in);
	      }
	      int xp = StreamUtils.readInt(in);
	      int yp = StreamUtils.readInt(in);
	      // The start point is nudged by 10 on x and 5 on y, each sign set by the orientation;
	      // other orientation values leave it as read.
	      if (orientation == 0) {
	        xp -= 10;
	        yp += 5;
	      } else if (orientation == 1) {
	        xp -= 10;
	        yp -= 5;
	      } else if (orientation == 2) {
	        xp += 10;
	        yp -= 5;
	      } else if (orientation == 3) {
	        xp += 10;
	        yp += 5;
	      }
	      startPoint = new Vector3(xp,  yp); 

	      gridOffset = new int[2];
	      gridOffset[0] = StreamUtils.readShort(in);
	      gridOffset[1] = StreamUtils.readShort(in);
	      // Per side: a byte count, then one pair of shorts for each point.
	      edges = new int[2][][];
	      for (int j = 0; j < edges.length; j++) {
	        edges[j] = new int[StreamUtils.readByte(in)][2];
	        for (int k = 0; k < edges[j].length; k++) {
	          edges[j][k][0] = StreamUtils.readShort(in);
	          edges[j][k][1] = StreamUtils.readShort(in);
	        }
	      }

	      // Per table: a byte count, then for each row four ints followed by two floats.
	      segmentData = new int[2][0][0];
	      segmentWeights = new float[2][0][0];
	      for (int i = 0; i < segmentData.length; i++) {
	        segmentData[i] = new int[StreamUtils.readByte(in)][4];
	        segmentWeights[i] = new float[segmentData[i].length][2];
	        for (int j = 0; j < segmentData[i].length; j++) {
	          for (int k = 0; k < segmentData[i][j].length; k++)
	            segmentData[i][j][k] = StreamUtils.readInt(in);
	          for (int k = 0; k < segmentWeights[i][j].length; k++)
	            segmentWeights[i][j][k] = StreamUtils.readFloat(in);
	        }
	      }

	      // Collects cells of stage categories 5 and 6, indexed by category.
	      Vector[] staticTiles = new Vector[128];
	      tiles = new Cell[h][w][];
	      for (int i = 0; i < tiles.length; i++) {
	        for (int j = 0; j < tiles[i].length; j++) {
	          int dataLen = StreamUtils.readByte(in);
	          if (dataLen == 0) {
	            // Empty corners still get a default cell so the map bounds can be measured
	            if ((i == 0 || i == tiles.length - 1)
	                && (j == 0 || j == tiles[0].length - 1)) {
	              tiles[i][j] = new Cell[1];
	              tiles[i][j][0] = new Cell(0, j, i);
	              tiles[i][j][0].setTypeIndex(0);
	            }
	            continue;
	          }
	          tiles[i][j] = new Cell[dataLen];
	          for (int k = 0; k < tiles[i][j].length; k++) {
	            Cell curCell = (tiles[i][j][k] = new Cell(k, j, i));
	            // With the high bit set, the low 7 bits give the type and no second byte follows;
	            // otherwise a second byte gives the subtype.
	            int m = StreamUtils.readByte(in);
	            int n = 0;
	            if ((m & 0x80) != 0) {
	              m &= 0x7F;
	            } else {
	              n = StreamUtils.readByte(in);
	            }
	            if (m == -1)
	              m = 0;
	            curCell.setType(m, n);
	            // game.chips is indexed by the type, so the type must be a valid index into it.
	            Stage stage = game.chips[m];
	            if (stage.category == 6 || stage.category == 5) {
	              if (staticTiles[stage.category] == null)
	                staticTiles[stage.category] = new Vector();
	              staticTiles[stage.category].addElement(curCell);
	            }
	          }
	        }
	      }
	      // Every slot gets an array, empty where no cell matched, so callers can loop over
	      // tilesByType without null checks.
	      tilesByType = new Cell[staticTiles.length][];
	      for (int i = 0; i < staticTiles.length; i++) {
	        if (staticTiles[i] == null) {
	          tilesByType[i] = new Cell[0];
	          continue;
	        }
	        tilesByType[i] = new Cell[staticTiles[i]
	            .size()];
	        for (int j = 0; j < tilesByType[i].length; j++)
	          tilesByType[i][j] = (Cell) staticTiles[i]
	              .elementAt(j);
	      }
	    } finally {
	      // The stream is closed and loading cleared even when reading fails.
	      if (in != null)
	        try {
	          in.close();
	        } catch (java.io.IOException e) {
	          throw new RuntimeException(e);
	        }
	      loading = false;
	    }
	    loading = true;
	    loading = false;
	  }
	  
	  /**
	   * Converts a screen position into the live cell stack of the tile under it, or null outside
	   * the map.
	   */
	  public final Cell[] tilesAt(float x, float y) {
	    // Screen to isometric grid
	    tileIndex[0] = (int) y * 30 / 15 + (int) x - 30 + 3000;
	    // The +3000 and +1500 add exactly 100 after dividing by 30 and 15, keeping the dividends
	    // positive before the 100 is taken off again.
	    tileIndex[1] = (int) y - (int) x * 15 / 30 + 15 + 1500;

	    // Example: x = 90, y = 30 gives (3120 / 30 - 100) / 2 = 2 for the column and (1500 / 15 -
	    // 100) / 2 = 0 for the row.
	    tileIndex[0] = (tileIndex[0] / 30 - 100) / 2;
	    tileIndex[1] = (tileIndex[1] / 15 - 100) / 2;

	    int minX = tileIndex[0];
	    int minY = tileIndex[1];

	    // Rows are checked first so that tiles[minY] is only read once minY is a valid row.
	    if ((minY < 0 || tiles.length <= minY) || (minX < 0 || tiles[minY].length <= minX)) {
	      return null;
	    }
	    return tiles[tileIndex[1]][tileIndex[0]];
	  }

	  /**
	   * Returns the map height.
	   */
	  public final int getRows() {
	    // Counts tile rows, not pixels as mapHeight does.
	    return tiles.length;
	  }

	  /**
	   * Resets and drops every cell in tiles and tilesByType, then resets the game state.
	   */
	  public final void clear() {
	    for (int j = 0; j < tiles.length; j++) {
	      for (int i = 0; i < tiles[j].length; i++)
	        if (tiles[j][i] != null) {
	          for (int k = 0; k < tiles[j][i].length; k++) {
	            tiles[j][i][k].reset();
	            tiles[j][i][k] = null;
	          }
	          tiles[j][i] = null;
	        }
	      tiles[j] = null;
	    }
	    // tilesByType is read without a null check, so it must still hold the arrays from load;
	    // this method sets it to null at the end.
	    for (int i = 0; i < tilesByType.length; i++) {
	      if (tilesByType[i] == null)
	        continue;
	      for (int j = 0; j < tilesByType[i].length; j++)
	        tilesByType[i][j] = null;
	      tilesByType[i] = null;
	    }
	    tilesByType = null;
	    Game.resetState();
	  }

	  /**
	   * Indicates if the map is looped
	   */
	  public final boolean isLooped() {
	    // Only orientations 0 and 1 count; when this holds, build flips the normal of every
	    // straight.
	    return orientation == 1 || orientation == 0;
	  }
}
