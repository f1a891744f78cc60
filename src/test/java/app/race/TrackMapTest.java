/*
 * Loads the three packaged courses through RaceFixture.course and checks what build makes of them:
 * 16 alternating straight and corner pieces, one waypoint per piece with lengths adding up to
 * totalLength, segment data, and the start chip under the start point. A hand-written one-quad
 * course from quad() checks build on two edge cases: the direction of a straight just past
 * north-east, and a corner arc taken from each neighbouring straight's own width. The last test
 * covers a Cell's template, passability and screen place.
 */
package app.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.Game;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ralrarex.android.geometry.Geometry;

/** Course files load into straights, corners, waypoints, walls and tiles; cell types. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackMapTest {
	private Game game;

	@Before
	public void setUp() throws Exception {
		game = RaceFixture.tables();
	}

	@Test
	public void eachCourseBuildsItsPieces() throws Exception {
		for (int circuit = 0; circuit < 3; circuit++) {
			TrackMap track = RaceFixture.course(circuit);
			assertEquals(16, track.pieces.length);
			float length = 0;
			for (int i = 0; i < track.pieces.length; i++) {
				// Straights and corners alternate; every corner of the clockwise loop turns right.
				assertEquals(i % 2, track.pieces[i].kind());
				if (i % 2 == 1) assertEquals(1, ((Turret) track.pieces[i]).turn);
				// Waypoint lengths are summed so totalLength can be compared within 1 unit.
				length += track.waypoints[i].length;
			}
			assertEquals(track.pieces.length, track.waypoints.length);
			assertEquals(length, track.totalLength, 1.0F);
			assertEquals(8, track.segmentData[0].length);
			assertEquals(8, track.segmentData[1].length);
			// The start line sits on the start chip (chips.txt row 4), on straight 0.
			Cell[] cells = track.tilesAt(track.startPoint.getX(), track.startPoint.getZ());
			assertSame(game.chips[4], cells[0].getTemplate());
			// Straight 0 has direction 5 on every packaged course.
			assertEquals(5, ((Hero) track.pieces[0]).direction);
		}
	}

	/** A course of one quad: straight 0 runs up-right at a bearing of 30 degrees. */
	private static byte[] quad() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 24 by 24 cells; the size is written twice and also sets the cell loop's count.
		int size = 24;
		out.writeByte(size);
		out.writeByte(size);
		out.writeByte(9);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(3);
		out.writeByte(0);
		out.writeInt(290);
		out.writeInt(400);
		out.writeShort(0);
		out.writeShort(0);
		// Outer corners of the quad; (350, 173) is the point the inner border shrinks toward.
		int[][] outer = {{0, 346}, {200, 0}, {600, 0}, {600, 346}};
		for (int list = 0; list < 2; list++) {
			// The inner border is the outer one shrunk toward the middle: edges stay parallel.
			float k = list == 0 ? 0.6F : 1.0F;
			out.writeByte(outer.length);
			for (int[] v : outer) {
				// For example, (0, 346) with k 0.6 becomes 350 - 210 = 140 and 173 + 103.8 =
				// 276.8, rounded to 277.
				out.writeShort(Math.round(350 + (v[0] - 350) * k));
				out.writeShort(Math.round(173 + (v[1] - 173) * k));
			}
		}
		out.writeByte(0);
		out.writeByte(0);
		// Each of the 576 cells gets the same two bytes.
		for (int i = 0; i < size * size; i++) {
			out.writeByte(1);
			out.writeByte(0x80);
		}
		return bytes.toByteArray();
	}

	@Test
	public void aHeadingJustPastNorthEastIsDirection0Not8() throws Exception {
		TrackMap track = new TrackMap();
		track.load(quad());
		track.build();
		// Direction must wrap to 0 rather than reach 8, and every straight must stay in 0 to 7.
		assertEquals(0, ((Hero) track.pieces[0]).direction);
		for (int i = 0; i < track.pieces.length; i += 2) {
			int d = ((Hero) track.pieces[i]).direction;
			assertTrue(d >= 0 && d < 8);
		}
	}

	@Test
	public void aCornersArcUsesEachStraightsOwnWidth() throws Exception {
		TrackMap track = new TrackMap();
		track.load(quad());
		track.build();
		for (int i = 1; i < track.pieces.length; i += 2) {
			Hero src = (Hero) track.pieces[i - 1];
			Hero trg = (Hero) track.pieces[(i + 1) % track.pieces.length];
			Equipment w = track.waypoints[i];
			// The circle goes through the corner point and the two points one width out along each
			// straight's normal, so unequal widths give a different circle.
			float[] arc = Geometry.excircle(w.cornerPoint.getX(), w.cornerPoint.getZ(),
					w.cornerPoint.getX() + src.normal.getX() * src.width, w.cornerPoint.getZ() + src.normal.getZ() * src.width,
					w.cornerPoint.getX() + trg.normal.getX() * trg.width, w.cornerPoint.getZ() + trg.normal.getZ() * trg.width, null);
			// The waypoint length must equal arc[2] times pi, within 0.01.
			assertEquals(arc[2] * 3.1415927F, w.length, 0.01F);
		}
	}

	@Test
	public void aCellWithoutATypeHasNoTemplate() {
		Cell cell = new Cell(0, 2, 3);
		// Built with 0 as its first argument, the cell has no template, is not passable and lacks
		// flag 1.
		assertNull(cell.getTemplate());
		assertFalse(cell.isPassable());
		assertFalse(cell.hasFlag(1));
		cell.setType(1, 0);
		// setType(1, 0) takes chips[1] from the loaded tables, so it depends on tables() in setUp;
		// reset clears it again.
		assertSame(game.chips[1], cell.getTemplate());
		cell.reset();
		assertNull(cell.getTemplate());
		// Its screen place: the tile's top-left corner.
		assertEquals(30 * (2 - 3), cell.getScreenX());
		assertEquals(15 * (2 + 3), cell.getScreenY());
	}
}
