// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Camera: a perspective projection.
package javax.microedition.m3g;

public class Camera extends Node {
	private final Transform projection = new Transform();

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		float h = (float) Math.tan(Math.toRadians(fovy) / 2);
		projection.set(new float[] {
			1 / (aspectRatio * h), 0, 0, 0,
			0, 1 / h, 0, 0,
			0, 0, -(near + far) / (far - near), -2 * near * far / (far - near),
			0, 0, -1, 0 });
	}

	// Copies the projection matrix into transform and returns the projection type, PERSPECTIVE
	public int getProjection(Transform transform) {
		transform.set(projection.matrix);
		return 49;
	}
}
