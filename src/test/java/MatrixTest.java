/*
 * Checks that each rotation follows the right-hand rule. Checks that the camera first turns by its
 * yaw and then stands 256 units back along z.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.microedition.m3g.Transform;

import org.junit.jupiter.api.Test;

// The rotations that aim the fireworks' bursts (Matrix4) and the 3D camera (Matrix42 through OrbitCamera)
class MatrixTest {

	@Test
	void matrix4RotationsTurnEachAxisTowardTheNext() {
		Matrix4 matrix = new Matrix4();
		// A 90° turn about Z takes x to y, about X takes y to z, and about Y takes z to x.
		matrix.rotateZ(90);
		assertArrayEquals(new float[] { 0, 1, 0 }, matrix.transformPoints(new float[] { 1, 0, 0 }), 1e-6f);
		matrix.setIdentity();
		matrix.rotateX(90);
		assertArrayEquals(new float[] { 0, 0, 1 }, matrix.transformPoints(new float[] { 0, 1, 0 }), 1e-6f);
		matrix.setIdentity();
		matrix.rotateY(90);
		assertArrayEquals(new float[] { 1, 0, 0 }, matrix.transformPoints(new float[] { 0, 0, 1 }), 1e-6f);
		Matrix4 axis = new Matrix4();
		// An axis rotation about (0,0,1) must match rotateZ.
		axis.rotateAxis(90, 0, 0, 1);
		assertArrayEquals(new float[] { 0, 1, 0 }, axis.transformPoints(new float[] { 1, 0, 0 }), 1e-6f);
	}

	@Test
	void orbitCameraTurnsThenStandsBackFromItsTarget() {
		OrbitCamera camera = new OrbitCamera();
		camera.yaw = 90;
		Transform transform = camera.buildTransform();
		float[] ahead = { 0, 0, -1, 1 };
		transform.transform(ahead);
		// The point is homogeneous (w = 1). Yaw 90 turns "ahead" (0,0,-1) to (-1,0,0), and the
		// camera offset then adds 256 to z.
		assertArrayEquals(new float[] { -1, 0, 256, 1 }, ahead, 1e-4f);
	}
}
