/*
 * Builds the camera's M3G transform from its public fields: offset 256 units further along z, then
 * yaw and then pitch rotations.
 */
import javax.microedition.m3g.Transform;

public final class OrbitCamera extends Matrix42 {

	public final Transform buildTransform() {
		reset();
		translate(targetX, targetY, distance + 256.0F);
		rotate(yaw, 0.0F, 1.0F, 0.0F);
		rotate(pitch, 1.0F, 0.0F, 0.0F);
		return super.toTransform();
	}

	public float targetX;
	public float targetY;
	public float distance;
	public float yaw;
	public float pitch;
}
