/*
 * Static geometry helpers for plane coordinates: a cube root, angles in degrees, dot and side
 * tests, segment and rectangle overlap, the incircle and excircle of a triangle, line intersection
 * and point projection. The Vector3 overloads work in the XZ plane and read only getX and getZ.
 * Each public method works only on its arguments and locals. Angle results come from Trig and are
 * handled as degrees in 0..360. incircle and excircle both get the area from triangleArea and
 * write into an optional caller buffer.
 */
package ralrarex.android.geometry;

import ralrarex.android.math.Trig;
import ralrarex.android.math.Vector3;

/**
 * 線形計算
 * 
 */
public final class Geometry {

	/**
	 * 作業用バッファ
	 */
	private static int[] scratchInts = new int[2];
	private static float[] scratchFloats = new float[3];

	private static Vector3 scratchPointA = new Vector3(0, 0);
	private static Vector3 scratchPointB = new Vector3();

	private Geometry() {
	}

	/**
	 * 立方根の計算（ニュートン法）
	 */
	public static final float cbrt(float v) {
		// Newton's method for x³ = v starts at 1 and repeats x = (2x + v/x²)/3. It stops once a
		// step moves x by at most 1e-11. For v = 8, x goes 1, 3.33, 2.46, … and settles at 2.
		double x = 1.0;
		double bb = v;

		// ニュートン法
		for (;;) {
			double f0 = 2 * x + bb / (x * x);
			f0 /= 3.0;

			// 許容誤差で収束判定
			if (Math.abs(f0 - x) > 1e-11) {
				x = f0;
				continue;
			}

			return (float) f0;
		}
	}

	/**
	 * 任意の(x,y)の角度を計算します。
	 */
	public static final float angleOf(float x, float y) {
		// Atan2's result is shifted by 180 and wrapped to 0..360 when x is negative. A point
		// straight down (x 0, y negative) is forced to 180. The origin has no direction and
		// returns 0.
		float val;
		if (x == 0 && y == 0) {
			val = 0;
		} else {
			val = Trig.atan2(y, x);
			if (x < 0) {
				val = (val + 180) % 360;
			}
			if (x == 0 && y < 0)
				val = 180;
		}
		return val;
	}

	/**
	 * 2つのベクトルの角度（0..360）を計算します。
	 * <p>
	 * 単位ベクトルでない場合は単位化してから計算します。
	 */
	public static final float angleBetween(float x1, float y1, float x2, float y2) {
		// A vector is normalised only when its squared length lies outside 0.9999..1.0001, so
		// near-unit input skips the square root. For example (1,0) and (0,1) give a dot of 0, an
		// angle of 90 and a cross of -1, so the result is 90. Swapping them gives a cross of 1 and
		// a result of 270.
		float d2 = x1 * x1 + y1 * y1;
		float d;
		if (d2 <= 0.9999F || 1.0001F <= d2) {
			d = Trig.sqrt(d2);
			x1 /= d;
			y1 /= d;
		}
		d2 = x2 * x2 + y2 * y2;
		if (d2 <= 0.9999F || 1.0001F <= d2) {
			d = Trig.sqrt(d2);
			x2 /= d;
			y2 /= d;
		}
		// The arc cosine of the dot product: 1 (parallel) gives 0, 0 (perpendicular) gives 90.
		float angle = 90 - Trig.asin(x2 * x1 + y2 * y1);
		// The sign of the 2D cross product picks the side. When it is positive, the angle is
		// mirrored to 360 - angle.
		float cross = y1 * x2 - x1 * y2;
		return cross > 0 ? 360 - angle : angle;
	}

	/**
	 * 点(x0,y0)から(x1,y1)へのベクトルと、(x0,y0)から(px,py)へのベクトルのdot積を計算します。
	 */
	public static final float dotProductAt(float x0, float y0, float x1, float y1, float px, float py) {
		// A positive result means (px,py) lies less than 90 degrees from the direction towards
		// (x1,y1), seen from (x0,y0). Zero means perpendicular.
		return (x1 - x0) * (px - x0) + (y1 - y0) * (py - y0);
	}

	/**
	 * f0(x0,y0)-f1(x1,y1)の線分と、g0(x2,y2)-g1(x3,y3)の線分が交差しているか否か。
	 */
	public static final boolean segmentsIntersect(float x0, float y0, float x1, float y1, float x2, float y2, float x3,
			float y3) {

		// (1) 外包BOXの交差チェック
		boolean hit;

		// The segments' bounding boxes are compared first on x and then on y. Whichever of x0 and
		// x1 is larger is the max; the segments are rejected when segment 1 lies wholly left or
		// wholly right of both ends of segment 2.
		if (x0 >= x1) {
			if (x0 < x2 && x0 < x3) {
				hit = false;
			} else if (x1 > x2 && x1 > x3) {
				hit = false;
			} else {
				hit = true;
			}
		} else {
			if (x1 < x2 && x1 < x3) {
				hit = false;
			} else if (x0 > x2 && x0 > x3) {
				hit = false;
			} else {
				hit = true;
			}
		}

		if (hit == false) {
			return false;
		}

		if (y0 >= y1) {
			if (y0 < y2 && y0 < y3) {
				hit = false;
			} else if (y1 > y2 && y1 > y3) {
				hit = false;
			} else {
				hit = true;
			}
		} else {
			if (y1 < y2 && y1 < y3) {
				hit = false;
			} else if (y0 > y2 && y0 > y3) {
				hit = false;
			} else {
				hit = true;
			}
		}

		if (hit == false) {
			return false;
		}

		// (2) 交差チェック（理論上）
		boolean result = true;
		float m;
		float n;

		// 線分1の両端点が線分2の指定方向にある（左or右）
		m = (((x0 - x1) * (y2 - y0)) + ((y0 - y1) * (x0 - x2))) * (((x0 - x1) * (y3 - y0)) + ((y0 - y1) * (x0 - x3)));

		// 線分2の両端点が線分1の指定方向にある（左or右）
		n = (((x2 - x3) * (y0 - y2)) + ((y2 - y3) * (x2 - x0))) * (((x2 - x3) * (y1 - y2)) + ((y2 - y3) * (x2 - x1)));

		// 一方でも同じ方向にある場合は、交差していないと判定
		if (m > 0 || n > 0) {
			result = false;
		}

		return result;
	}

	/**
	 * 矩形(x0,y0,w0,h0)と矩形(x1,y1,w1,h1)が重なっているか否か（辺の接触を含む）。
	 */
	public static final boolean rectsIntersect(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		// The edges are inclusive, so rectangles that only share an edge count as overlapping. For
		// example, x0 = 0 and w0 = 10 overlaps x1 = 10.
		return x0 <= x1 + w1 && y0 <= y1 + h1 && x0 + w0 >= x1 && y0 + h0 >= y1;
	}

	/**
	 * XZ平面上で、線分 seg1vec1-seg1vec2 と線分 seg2vec1-seg2vec2 が交差しているか否か。
	 */
	public static final boolean segmentsIntersect(Vector3 seg1vec1, Vector3 seg1vec2, Vector3 seg2vec1,
			Vector3 seg2vec2) {

		// (1) 外包BOXの交差チェック
		boolean hit;

		// The test matches the float overload, with Z in place of y. The Y coordinate is never
		// read.
		if (seg1vec1.getX() >= seg1vec2.getX()) {
			if (seg1vec1.getX() < seg2vec1.getX() && seg1vec1.getX() < seg2vec2.getX()) {
				hit = false;
			} else if (seg1vec2.getX() > seg2vec1.getX() && seg1vec2.getX() > seg2vec2.getX()) {
				hit = false;
			} else {
				hit = true;
			}
		} else {
			if (seg1vec2.getX() < seg2vec1.getX() && seg1vec2.getX() < seg2vec2.getX()) {
				hit = false;
			} else if (seg1vec1.getX() > seg2vec1.getX() && seg1vec1.getX() > seg2vec2.getX()) {
				hit = false;
			} else {
				hit = true;
			}
		}

		if (hit == false) {
			return false;
		}

		if (seg1vec1.getZ() >= seg1vec2.getZ()) {
			if (seg1vec1.getZ() < seg2vec1.getZ() && seg1vec1.getZ() < seg2vec2.getZ()) {
				hit = false;
			} else if (seg1vec2.getZ() > seg2vec1.getZ() && seg1vec2.getZ() > seg2vec2.getZ()) {
				hit = false;
			} else {
				hit = true;
			}
		} else {
			if (seg1vec2.getZ() < seg2vec1.getZ() && seg1vec2.getZ() < seg2vec2.getZ()) {
				hit = false;
			} else if (seg1vec1.getZ() > seg2vec1.getZ() && seg1vec1.getZ() > seg2vec2.getZ()) {
				hit = false;
			} else {
				hit = true;
			}
		}

		if (hit == false) {
			return false;
		}

		// (2) 交差チェック（理論上）
		boolean result = true;
		float m;
		float n;

		// 線分1の両端点が線分2の指定方向にある（左or右）
		m = (((seg1vec1.getX() - seg1vec2.getX()) * (seg2vec1.getZ() - seg1vec1.getZ()))
				+ ((seg1vec1.getZ() - seg1vec2.getZ()) * (seg1vec1.getX() - seg2vec1.getX())))
						* (((seg1vec1.getX() - seg1vec2.getX()) * (seg2vec2.getZ() - seg1vec1.getZ()))
								+ ((seg1vec1.getZ() - seg1vec2.getZ()) * (seg1vec1.getX() - seg2vec2.getX())));

		// 線分2の両端点が線分1の指定方向にある（左or右）
		n = (((seg2vec1.getX() - seg2vec2.getX()) * (seg1vec1.getZ() - seg2vec1.getZ()))
				+ ((seg2vec1.getZ() - seg2vec2.getZ()) * (seg2vec1.getX() - seg1vec1.getX())))
						* (((seg2vec1.getX() - seg2vec2.getX()) * (seg1vec2.getZ() - seg2vec1.getZ()))
								+ ((seg2vec1.getZ() - seg2vec2.getZ()) * (seg2vec1.getX() - seg1vec2.getX())));

		// 同じ方向にある場合は、交差していないと判定
		if (m > 0 || n > 0) {
			result = false;
		}

		return result;
	}

	/**
	 * ３点から成る三角形の内心と内接円の半径を求めます。
	 * <p>
	 * 内心とは、三角形の各内角の二等分線の交点です。３点は右回りまたは左回りのいずれでも良いです。
	 * <br>
	 * 返り値は、float[]{x,y, r}を表します。
	 * <br>
	 * 出力バッファとして３要素のfloat[]（上記順番）を受け取ります。
	 * <p>
	 * 
	 * @param tmpCircleOC
	 *            出力バッファ。nullなら新規に確保します。
	 */
	public static float[] incircle(float ax, float ay, float bx, float by, float cx, float cy, float[] tmpCircleOC) {

		// A caller buffer is overwritten and returned as is, so calls can reuse one array. Null
		// makes a new array.
		float[] circleOC = tmpCircleOC;
		if (circleOC == null) {
			circleOC = new float[3];
		}

		// 各辺のベクトル
		float a_x, a_y, b_x, b_y, c_x, c_y;
		a_x = bx - ax;
		a_y = by - ay;
		b_x = cx - bx;
		b_y = cy - by;
		c_x = ax - cx;
		c_y = ay - cy;

		// 各辺の長さ
		float A, B, C;
		// Each length is named after the vertex it faces: A = |BC| faces a, B = |CA| faces b, and
		// C = |AB| faces c.
		A = Trig.sqrt(b_x * b_x + b_y * b_y);
		B = Trig.sqrt(c_x * c_x + c_y * c_y);
		C = Trig.sqrt(a_x * a_x + a_y * a_y);

		// 面積
		float S;

		// 内接円の半径
		float r;

		// 内心
		float O_x, O_y;
		{
			S = triangleArea(ax, ay, bx, by, cx, cy);
			// The radius is the area over the half perimeter. The incenter is the vertices
			// averaged with the lengths of their opposite sides as weights. For (0,0), (3,0) and
			// (0,4): A = 5, B = 4, C = 3 and S = 6, so r = 1 and the center is (1,1).
			r = S / ((A + B + C) * 0.5f);
		}
		{
			O_x = (A * ax + B * bx + C * cx) / (A + B + C);
			O_y = (A * ay + B * by + C * cy) / (A + B + C);
		}

		circleOC[0] = O_x;
		circleOC[1] = O_y;
		circleOC[2] = r;

		return circleOC;
	}

	public static float[] incircle(float ax, float ay, float bx, float by, float cx, float cy) {
		return incircle(ax, ay, bx, by, cx, cy, null);
	}

	/**
	 * ３点から成る三角形の、頂点(bx,by)に対する傍心と傍接円の半径を求めます。
	 * <p>
	 * 返り値は、float[]{x,y, r}を表します。
	 * 
	 * @param tmpCircleOC
	 *            出力バッファ。nullなら新規に確保します。
	 */
	public static final float[] excircle(float ax, float ay, float bx, float by, float cx, float cy,
			float[] tmpCircleOC) {

		float[] circleOC = tmpCircleOC;
		if (circleOC == null) {
			circleOC = new float[3];
		}

		// 各辺のベクトル
		float a_x, a_y, b_x, b_y, c_x, c_y;
		a_x = bx - ax;
		a_y = by - ay;
		b_x = cx - bx;
		b_y = cy - by;
		c_x = ax - cx;
		c_y = ay - cy;

		// 各辺の長さ
		float A, B, C;
		A = Trig.sqrt(b_x * b_x + b_y * b_y);
		B = Trig.sqrt(c_x * c_x + c_y * c_y);
		C = Trig.sqrt(a_x * a_x + a_y * a_y);

		// 面積
		float S;

		// 傍接円の半径
		float R;

		// 傍心
		float O_x, O_y;
		{
			S = triangleArea(ax, ay, bx, by, cx, cy);
			// For the excircle opposite b, B's weight is negated and the radius is 2S/(A + C - B).
			// With (0,0), (3,0) and (0,4), this gives the center (-3,3) and the radius 3, which is
			// 3 away from all three sides' lines.
			R = 2 * S / (C + A - B);
		}
		{
			O_x = (A * ax - B * bx + C * cx) / (A - B + C);
			O_y = (A * ay - B * by + C * cy) / (A - B + C);
		}

		circleOC[0] = O_x;
		circleOC[1] = O_y;
		circleOC[2] = R;

		return circleOC;
	}


	/**
	 * XZ平面上で、直線 p1-p2 と直線 p3-p4 の交点を返します。
	 * ２直線が平行な場合は、ゼロ除算により無限大またはNaNとなります。
	 */
	public static final Vector3 lineIntersection(Vector3 p1, Vector3 p2, Vector3 p3, Vector3 p4) {
		return lineIntersection(p1.getX(), p1.getZ(), p2.getX(), p2.getZ(), p3.getX(), p3.getZ(), p4.getX(), p4.getZ());
	}

	/**
	 * ２直線の交点を返します。
	 * ２直線が平行な場合は、ゼロ除算により無限大またはNaNとなります。
	 */
	public static final Vector3 lineIntersection(float line1vec1X, float line1vec1Z, float line1vec2X, float line1vec2Z,
			float line2vec1X, float line2vec1Z, float line2vec2X, float line2vec2Z) {

		float a1, c1, b1;
		float a2, c2, b2;

		a1 = line1vec2Z - line1vec1Z;
		b1 = line1vec1X - line1vec2X;
		// Each line becomes a·x + b·z + c = 0, where a1, b1 and c1 are a, b and c, and
		// (a, b) is normal to the line.
		c1 = -a1 * line1vec1X - b1 * line1vec1Z;

		a2 = line2vec2Z - line2vec1Z;
		b2 = line2vec1X - line2vec2X;
		c2 = -a2 * line2vec1X - b2 * line2vec1Z;

		// 判別式
		float p = b1 * a2 - b2 * a1;

		// These are Cramer's rule on the two line equations, with p as the determinant. The lines
		// (0,0)-(2,2) and (0,2)-(2,0) give p = 8, x = 8/8 = 1 and z = 8/8 = 1.
		float x = (b2 * c1 - b1 * c2) / p;
		float z = (a1 * c2 - c1 * a2) / p;

		// The result is built from the two-argument Vector3 constructor with x and z.
		return new Vector3(x, z);
	}

	/**
	 * a0、a1の2角度の差を返します。角度の範囲は0..360とします。
	 * 返り値は0..180の差です。
	 */
	public static float angleDifference(float a0, float a1) {
		// When the plain gap is over 180, one angle is moved by 360 towards the other. For 350 and
		// 10, the gap is 340, so 350 becomes -10 and the result is |10 - (-10)| = 20.
		float diff = Math.abs(a1 - a0);
		if (diff > 180) {
			diff = Math.abs(a1 - (a1 < a0 ? a0 - 360.0f : a0 + 360.0f));
		}
		return diff;
	}

	/**
	 * 2次元ベクトル(x0,y0)と(x1,y1)のdot積を計算します。
	 */
	public static final float dotProduct(float x0, float y0, float x1, float y1) {
		return x0 * x1 + y0 * y1;
	}

	/**
	 * 点(px,py)が(x1,y1)-(x2,y2)のどちら側にあるかを 1, -1, 0 で返します。
	 */
	public static int orientation(float x1, float y1, float x2, float y2, float px, float py) {
		// This is the cross product (p2 - p1) × (p - p1) written out. For (0,0)-(1,0) and the
		// point (0,1), it is 1. The result is positive for a counter-clockwise turn when y points
		// up, and 0 for collinear points.
		float orientation = (y2 - py) * x1 + (py - y1) * x2 + (y1 - y2) * px;
		return (orientation > 0) ? 1 : ((orientation < 0) ? -1 : 0);
	}

	private static float triangleArea(float x1, float y1, float x2, float y2, float x3, float y3) {
		// Half the absolute cross product of two edges, so the winding order of the points does
		// not matter.
		return 0.5f * Math.abs((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1));
	}

	/**
	 * XZ平面上で、点pointから、直線 lineStart-lineEnd に
	 * 下した垂線の足（直線上の最近点）を計算します。
	 * lineStart と lineEnd が同じ点の場合は null を返します。
	 */
	public static final Vector3 projectPoint(Vector3 lineStart, Vector3 lineEnd, Vector3 point) {
		Vector3 result = new Vector3();
		Vector3 tempPointA = new Vector3(lineEnd.getX() - lineStart.getX(), lineEnd.getZ() - lineStart.getZ());
		Vector3 tempPointB = new Vector3(point.getX() - lineStart.getX(), point.getZ() - lineStart.getZ());

		// t = (B·A)/(A·A) scales A = lineEnd - lineStart to the projection of B = point - lineStart onto it.
		// For example, lineStart (0,0), lineEnd (2,0) and point (1,5) give t = 2/4 = 0.5, so the result
		// has X 1 and Z 0.
		float a = tempPointA.getX() * tempPointB.getX() + tempPointA.getZ() * tempPointB.getZ();

		float b = tempPointA.getX() * tempPointA.getX() + tempPointA.getZ() * tempPointA.getZ();

		// A zero-length line has no direction to project onto, so the result is null.
		if (b == 0) {
			result = null;
		} else {
			// t is not clamped, so the foot can lie beyond either end. This makes it a projection
			// onto the infinite line.
			float t = a / b;
			Vector3 scratchPointC = new Vector3(tempPointA.getX() * t, tempPointA.getZ() * t);
			// The result's Y is always set to 0, whatever the inputs' Y values are.
			result.set(lineStart.getX() + scratchPointC.getX(), 0, lineStart.getZ() + scratchPointC.getZ());
		}
		return result;
	}
	
}
