/*
 * Holds an affine transform as twelve floats, builds axis-angle rotations, composes transforms and
 * hands them to M3G. rotate post-multiplies this matrix by a fresh rotation through multiply,
 * which writes into its argument. toTransform fills the one Transform kept per instance and
 * returns that same object on every call, so a later call overwrites what an earlier caller holds.
 */
import javax.microedition.m3g.Transform;

// 3x4 affine matrix; mCR is column C of row R, column 3 holds the translation.
public class Matrix42 {
  public float m00, m10, m20, m30;
  public float m01, m11, m21, m31;
  public float m02, m12, m22 = 1, m32;

  private Transform transform;

  public Matrix42() {
    transform = new Transform();
    reset();
  }

  public final void reset() {
    m00 = m11 = m22 = 1.0F;
    m10 = m20 = m30 = 0.0f;
    m01 = m21 = m31 = 0.0f;
    m02 = m12 = m32 = 0.0f;
  }

  /**
   * Replaces the argument with argument × this and leaves this unchanged. Each row of the argument
   * is saved in tx, ty, tz first, because all three of its entries feed every new entry of that
   * row.
   */
  public final void multiply(Matrix42 matrix) {
    float tx, ty, tz;

    tx = matrix.m00;
    ty = matrix.m10;
    tz = matrix.m20;
    matrix.m00 = tx * m00 + ty * m01 + tz * m02;
    matrix.m10 = tx * m10 + ty * m11 + tz * m12;
    matrix.m20 = tx * m20 + ty * m21 + tz * m22;
    matrix.m30 += tx * m30 + ty * m31 + tz * m32;

    tx = matrix.m01;
    ty = matrix.m11;
    tz = matrix.m21;
    matrix.m01 = tx * m00 + ty * m01 + tz * m02;
    matrix.m11 = tx * m10 + ty * m11 + tz * m12;
    matrix.m21 = tx * m20 + ty * m21 + tz * m22;
    matrix.m31 += tx * m30 + ty * m31 + tz * m32;

    tx = matrix.m02;
    ty = matrix.m12;
    tz = matrix.m22;
    matrix.m02 = tx * m00 + ty * m01 + tz * m02;
    matrix.m12 = tx * m10 + ty * m11 + tz * m12;
    matrix.m22 = tx * m20 + ty * m21 + tz * m22;
    matrix.m32 += tx * m30 + ty * m31 + tz * m32;
  }

  public final void translate(float x, float y, float z) {
    m30 += x;
    m31 += y;
    m32 += z;
  }

  /**
   * The angle is in degrees, and the axis must be unit length for the result to be a pure
   * rotation. Translation is cleared.
   */
  public final void setAxisAngle(float angle, float axisX, float axisY, float axisZ) {
    double angleRad = Math.toRadians(angle);
    float cos = (float)Math.cos(angleRad);
    float sin = (float)Math.sin(angleRad);
    float t = 1.0f - cos;

    m00 = cos + axisX * axisX * t;
    m10 = axisX * axisY * t - axisZ * sin;
    m20 = axisX * axisZ * t + axisY * sin;
    m30 = 0;

    m01 = axisY * axisX * t + axisZ * sin;
    m11 = cos + axisY * axisY * t;
    m21 = axisY * axisZ * t - axisX * sin;
    m31 = 0;

    m02 = axisX * axisZ * t - axisY * sin;
    m12 = axisY * axisZ * t + axisX * sin;
    m22 = cos + axisZ * axisZ * t;
    m32 = 0;
  }

  /**
   * newMatrix.multiply(this) sets this to this × R. R has no translation, so this matrix's
   * translation is unchanged.
   */
  public final void rotate(float angle, float axisX, float axisY, float axisZ) {
    Matrix42 newMatrix = new Matrix42();
    newMatrix.setAxisAngle(angle, axisX, axisY, axisZ);
    newMatrix.multiply(this);
  }

  public Transform toTransform() {
    float[] matrix = new float[] {
      m00, m10, m20, m30,
      m01, m11, m21, m31,
      m02, m12, m22, m32,
      0, 0, 0, 1
    };
    transform.set(matrix);
    return transform;
  }
}
