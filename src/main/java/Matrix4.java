// A 3x4 affine matrix used for transformations
public final class Matrix4 {
	/**
	 * The name mRC gives the row and column; the last column (m03, m13, m23) is the translation
	 * that transformPoints adds, so a point p maps to R·p + t.
	 */
	public float m00;
	public float m01;
	public float m02;
	public float m03;
	public float m10;
	public float m11;
	public float m12;
	public float m13;
	public float m20;
	public float m21;
	public float m22  = 1.0f;
	public float m23;

	/**
	 * Builds the identity; m22 gets its 1 from the field initializer.
	 */
	public Matrix4() {
		this.m11 = 1.0f;
		this.m00 = 1.0f;
		this.m23 = 0.0f;
		this.m21 = 0.0f;
		this.m20 = 0.0f;
		this.m13 = 0.0f;
		this.m12 = 0.0f;
		this.m10 = 0.0f;
		this.m03 = 0.0f;
		this.m02 = 0.0f;
		this.m01 = 0.0f;
	}

	public final void setIdentity() {
		this.m00 = 1.0f;
		this.m11 = 1.0f;
		this.m22 = 1.0f;
		this.m03 = 0.0f;
		this.m02 = 0.0f;
		this.m01 = 0.0f;
		this.m13 = 0.0f;
		this.m12 = 0.0f;
		this.m10 = 0.0f;
		this.m23 = 0.0f;
		this.m21 = 0.0f;
		this.m20 = 0.0f;
	}

	// Multiplies a matrix by this matrix assigning the result to the other matrix
	private void multiplyInto(Matrix4 matrix) {
		// Computes target = target × this. Each target row is copied into locals before it is
		// overwritten. The new translation is the target's rotation applied to this translation,
		// plus the target's own translation, so points go through this first and then through the
		// target.
		float v0 = matrix.m00;
		float v1 = matrix.m01;
		float v2 = matrix.m02;
		matrix.m00 = v0 * m00 + v1 * m10 + v2 * m20;
		matrix.m01 = v0 * m01 + v1 * m11 + v2 * m21;
		matrix.m02 = v0 * m02 + v1 * m12 + v2 * m22;
		matrix.m03 += v0 * m03 + v1 * m13 + v2 * m23;
		float v3 = matrix.m10;
		float v4 = matrix.m11;
		float v5 = matrix.m12;
		matrix.m10 = v3 * m00 + v4 * m10 + v5 * m20;
		matrix.m11 = v3 * m01 + v4 * m11 + v5 * m21;
		matrix.m12 = v3 * m02 + v4 * m12 + v5 * m22;
		matrix.m13 += v3 * m03 + v4 * m13 + v5 * m23;
		float v6 = matrix.m20;
		float v7 = matrix.m21;
		float v8 = matrix.m22;
		matrix.m20 = v6 * m00 + v7 * m10 + v8 * m20;
		matrix.m21 = v6 * m01 + v7 * m11 + v8 * m21;
		matrix.m22 = v6 * m02 + v7 * m12 + v8 * m22;
		matrix.m23 += v6 * m03 + v7 * m13 + v8 * m23;
	}

	// Transforms an array of xyz points using the matrix
	public final float[] transformPoints(float[] floats) {
		// Returns a new array and leaves the input unchanged; when the length is not a multiple of
		// 3, the leftover trailing slots stay 0.
		float[] newFloats = new float[floats.length];
		for (int i = 0, j = floats.length / 3; j-- > 0; i += 3) {
			float v0 = floats[i + 0];
			float v1 = floats[i + 1];
			float v2 = floats[i + 2];
			newFloats[i + 0] = v0 * m00 + v1 * m01 + v2 * m02 + m03;
			newFloats[i + 1] = v0 * m10 + v1 * m11 + v2 * m12 + m13;
			newFloats[i + 2] = v0 * m20 + v1 * m21 + v2 * m22 + m23;
		}
		return newFloats;
	}

	// Rotates on axe X
	public final void rotateX(float angle) {
		// Angles are in degrees. Premultiplies by an X rotation that mixes rows 1 and 2, including
		// the translation column, so the rotation acts after the existing transform. Each
		// temporary holds the new row-1 value because row 2 still needs the old one.
		double radians = Math.toRadians(angle);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float t0 = cos * m10 - sin * m20;
		m20 = sin * m10 + cos * m20;
		m10 = t0;
		float t1 = cos * m11 - sin * m21;
		m21 = sin * m11 + cos * m21;
		m11 = t1;
		float t2 = cos * m12 - sin * m22;
		m22 = sin * m12 + cos * m22;
		m12 = t2;
		float t3 = cos * m13 - sin * m23;
		m23 = sin * m13 + cos * m23;
		m13 = t3;
	}

	// Rotates on axe Y
	public final void rotateY(float angle) {
		// Uses the same premultiplication as rotateX, but mixes rows 0 and 2, with the sine signs
		// set for a standard Y rotation.
		double radians = Math.toRadians(angle);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float t0 = cos * m00 + sin * m20;
		m20 = cos * m20 - sin * m00;
		m00 = t0;
		float t1 = cos * m01 + sin * m21;
		m21 = cos * m21 - sin * m01;
		m01 = t1;
		float t2 = cos * m02 + sin * m22;
		m22 = cos * m22 - sin * m02;
		m02 = t2;
		float t3 = cos * m03 + sin * m23;
		m23 = cos * m23 - sin * m03;
		m03 = t3;
	}

	// Rotates on axe Z
	public final void rotateZ(float angle) {
		// Mixes rows 0 and 1; for example, at 90 degrees row 0 becomes the negated old row 1 and
		// row 1 becomes the old row 0.
		double radians = Math.toRadians(angle);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float t0 = cos * m00 - sin * m10;
		m10 = sin * m00 + cos * m10;
		m00 = t0;
		float t1 = cos * m01 - sin * m11;
		m11 = sin * m01 + cos * m11;
		m01 = t1;
		float t2 = cos * m02 - sin * m12;
		m12 = sin * m02 + cos * m12;
		m02 = t2;
		float t3 = cos * m03 - sin * m13;
		m13 = sin * m03 + cos * m13;
		m03 = t3;
	}

	// Sets the specified axis-angle parameters
	public final void setAxisAngle(float angle, float xx, float xy, float xz) {
		// Builds the rotation with the axis-angle formula and clears the translation; the axis has
		// to be unit length for a pure rotation. Example: 90 degrees about (0,0,1) gives m00=0,
		// m01=-1, m10=1, m11=0 and m22=1.
		double radians = Math.toRadians(angle);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float omc = 1.0f - cos;
		this.m00 = xx * xx * omc + cos;
		this.m01 = xy * xx * omc - xz * sin;
		this.m02 = xz * xx * omc + xy * sin;
		this.m03 = 0.0f;
		this.m10 = xx * xy * omc + xz * sin;
		this.m11 = xy * xy * omc + cos;
		this.m12 = xz * xy * omc - xx * sin;
		this.m13 = 0.0f;
		this.m20 = xx * xz * omc - xy * sin;
		this.m21 = xy * xz * omc + xx * sin;
		this.m22 = xz * xz * omc + cos;
		this.m23 = 0.0f;
	}

	// Rotates the matrix around the specified axis-angle
	public final void rotateAxis(float angle, float axeX, float axeY, float axeZ) {
		// Passes a temporary axis-angle matrix to multiplyInto, so this becomes this × rotation;
		// unlike rotateX/Y/Z, the rotation acts on points before the existing transform.
		Matrix4 matrix = new Matrix4();
		matrix.setAxisAngle(angle, axeX, axeY, axeZ);
		matrix.multiplyInto(this);
	}
}
