// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Transform: a 4x4 matrix, stored row by row.
package javax.microedition.m3g;

public class Transform {
	float[] matrix = new float[16];

	public Transform() {
		setIdentity();
	}

	Transform(Transform other) {
		set(other.matrix);
	}

	public void setIdentity() {
		matrix = new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	public void set(float[] matrix) {
		this.matrix = new float[16];
		// A source shorter than 16 throws ArrayIndexOutOfBoundsException here, where JSR-184
		// throws IllegalArgumentException.
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}

	// this = this * transform
	public void postMultiply(Transform transform) {
		float[] a = matrix, b = transform.matrix, product = new float[16];
		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				for (int k = 0; k < 4; k++)
					product[row * 4 + column] += a[row * 4 + k] * b[k * 4 + column];
		matrix = product;
	}

	// this = this * R, R a rotation of angle degrees about the axis
	public void postRotate(float angle, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis with a nonzero angle leaves the matrix unchanged here; JSR-184 throws
		// IllegalArgumentException for it.
		if (angle == 0 || length == 0)
			return;
		ax /= length;
		ay /= length;
		az /= length;
		float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
		Transform rotation = new Transform();
		rotation.set(new float[] {
			t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
			t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
			t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
			0, 0, 0, 1 });
		postMultiply(rotation);
	}

	void postTranslate(float x, float y, float z) {
		Transform translation = new Transform();
		translation.matrix[3] = x;
		translation.matrix[7] = y;
		translation.matrix[11] = z;
		postMultiply(translation);
	}

	void postScale(float x, float y, float z) {
		Transform scaling = new Transform();
		scaling.matrix[0] = x;
		scaling.matrix[5] = y;
		scaling.matrix[10] = z;
		postMultiply(scaling);
	}

	// Inverts the matrix by Gauss-Jordan elimination with partial pivoting
	void invert() {
		float[] a = new float[16];
		System.arraycopy(matrix, 0, a, 0, 16);
		Transform inverse = new Transform();
		float[] b = inverse.matrix;
		for (int column = 0; column < 4; column++) {
			int pivot = column;
			for (int row = column + 1; row < 4; row++)
				if (Math.abs(a[row * 4 + column]) > Math.abs(a[pivot * 4 + column]))
					pivot = row;
			if (a[pivot * 4 + column] == 0)
				throw new ArithmeticException("matrix is not invertible");
			swapRows(a, column, pivot);
			swapRows(b, column, pivot);
			float divisor = a[column * 4 + column];
			for (int k = 0; k < 4; k++) {
				a[column * 4 + k] /= divisor;
				b[column * 4 + k] /= divisor;
			}
			for (int row = 0; row < 4; row++) {
				float factor = a[row * 4 + column];
				if (row == column || factor == 0)
					continue;
				for (int k = 0; k < 4; k++) {
					a[row * 4 + k] -= factor * a[column * 4 + k];
					b[row * 4 + k] -= factor * b[column * 4 + k];
				}
			}
		}
		matrix = b;
	}

	private static void swapRows(float[] m, int i, int j) {
		for (int k = 0; k < 4; k++) {
			float tmp = m[i * 4 + k];
			m[i * 4 + k] = m[j * 4 + k];
			m[j * 4 + k] = tmp;
		}
	}

	// Multiplies each 4-component vector of the array by this matrix, in place
	public void transform(float[] vectors) {
		// A length that is not a multiple of 4 leaves the trailing values untouched; JSR-184
		// throws IllegalArgumentException.
		for (int v = 0; v + 4 <= vectors.length; v += 4) {
			float[] result = new float[4];
			for (int row = 0; row < 4; row++)
				for (int k = 0; k < 4; k++)
					result[row] += matrix[row * 4 + k] * vectors[v + k];
			System.arraycopy(result, 0, vectors, v, 4);
		}
	}
}
