// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Transformable: translation T, orientation R,
// scale S and general matrix M, composed as T R S M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	float[] translation = new float[3];
	float[] orientation = { 0, 0, 0, 1 };
	float[] scale = { 1, 1, 1 };
	Transform matrix = new Transform();

	public void setTranslation(float x, float y, float z) {
		translation = new float[] { x, y, z };
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setOrientation(float angle, float x, float y, float z) {
		orientation = new float[] { angle, x, y, z };
	}

	public void getOrientation(float[] angleAxis) {
		System.arraycopy(orientation, 0, angleAxis, 0, 4);
	}

	public void setScale(float x, float y, float z) {
		scale = new float[] { x, y, z };
	}

	public void setTransform(Transform transform) {
		matrix = transform == null ? new Transform() : new Transform(transform);
	}

	// The composite transformation T R S M
	Transform composite() {
		Transform result = new Transform();
		result.postTranslate(translation[0], translation[1], translation[2]);
		result.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
		result.postScale(scale[0], scale[1], scale[2]);
		result.postMultiply(matrix);
		return result;
	}

	public Object3D duplicate() {
		Transformable copy = (Transformable) super.duplicate();
		copy.matrix = new Transform(matrix);
		return copy;
	}
}
