/*
 * Mutable float vector with x, y and z. The no-argument and two-argument constructors set y to 0,
 * so new Vector3() is the origin and new Vector3(x, z) lies in the plane y = 0. normalize scales
 * the vector in place to unit length and throws ArithmeticException for the all-zero vector.
 */
package ralrarex.android.math;

/**
 * ベクター3D
 *
 */
public final class Vector3 {

	private float x;
	private float y;
	private float z;

	/**
	 * ベクター3Dを作成する。
	 *
	 */
	public Vector3() {
		this(0, 0);
	}

	/**
	 * ベクター3Dを作成する。（Y軸は0）
	 */
	public Vector3(float x, float z) {
		this.set(x, 0, z);
	}

	public Vector3(Vector3 vector) {
		this.copyFrom(vector);
	}

	public final float getX() {
		return this.x;
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void copyFrom(Vector3 vector) {
		this.set(vector.x, vector.y, vector.z);
	}

	public final float getY() {
		return this.y;
	}

	public final float getZ() {
		return this.z;
	}

	/**
	 * ベクター3Dを正規化する。
	 *
	 */
	public final void normalize() {
		if (this.x == 0 && this.y == 0 && this.z == 0) {
			throw new ArithmeticException();
		}
		float length = Trig.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		// Components so small that their squares round to 0 pass the zero check yet give length 0,
		// and the vector is then left unchanged.
		if (length != 0) {
			this.x /= length;
			this.y /= length;
			this.z /= length;
		}
	}
}
