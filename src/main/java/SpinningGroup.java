/*
 * Loads a scene into an M3G group, adds it to the renderer and animates it each time update is
 * called with elapsed time. The animation combines a periodic flip about a tilted axis, a sine
 * pulse after boost, and a scale that grows while engaged and shrinks to zero after release.
 * engage, release and boost only set the state that update reads.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class SpinningGroup
{
	public Group group;

	private float peakScale = 0.8f;
	private int level, phase, cycle;
	public boolean engaged;

	private int baseRange = 1000;

	private float scale;

	private float lastScale = -1;

	private int hitTimeout;

	private float[] axis;

	private float baseAngle;

	private Transform transform;

	public SpinningGroup(Renderer renderer, byte[] scene, float baseAngle) throws IOException
	{
		group = SceneUtil.loadScene(scene);
		SceneUtil.copyDiffuseToAmbient(group);
		renderer.addNode(group);

		// For non-negative random values cycle falls in [2000, 4000), so each group flips on its
		// own period.
		cycle = MathTables.nextRandom() % (baseRange * 2) + baseRange * 2;

		this.baseAngle = baseAngle;

		hitTimeout = 0;

		axis = new float[]
		{ 1, 0, 0, 1 };

		this.transform = new Transform();
		transform.postRotate(baseAngle, 0, 0, 1);
		((Transformable) group).setTransform(transform);
		// axis becomes the X axis turned by baseAngle about Z, the axis used for the flip.
		transform.transform(axis);
	}

	public final void update(int dt)
	{
		int steps = dt;
		while (steps-- > 0)
			scale = peakScale;

		float prevPhase = phase;

		phase = (phase + dt * 10) % cycle;

		// flip around the axis during the last baseRange of the cycle
		if (phase > cycle - baseRange)
		{
			int mirroredPhase = cycle - phase;

			// mirroredPhase falls from baseRange to 0, so the angle goes from 180 to 0; cycle 3000
			// and phase 2500 give 500 and 90 degrees.
			float angle = 180 * (float) mirroredPhase / baseRange;

			transform.setIdentity();
			transform.postRotate(angle, axis[0], axis[1], axis[2]);
			transform.postRotate(baseAngle, 0, 0, 1);
			((Transformable) group).setTransform(transform);
		}
		else if (prevPhase > cycle - baseRange)
		{
			transform.setIdentity();
			transform.postRotate(baseAngle, 0, 0, 1);
			((Transformable) group).setTransform(transform);
		}

		if (hitTimeout > 0)
		{
			hitTimeout -= dt * 10;
			if (hitTimeout < 0)
				hitTimeout = 0;

			// One sine period spans the 250 timeout, so scale swings between about 0.5x and 1.5x;
			// hitTimeout 62 gives index 63, near the peak.
			float d = 0.5f * (float) MathTables.sinTable[(hitTimeout * 256 / 250) % 256] / 256f;

			scale *= d + 1;
		}

		if (engaged)
		{
			if (level < 250)
			{
				level += dt * 10;
				if (level > 250)
					level = 250;

				scale *= (float) level / 250f;
			}
			else
			{
				level = 250;
			}
		}
		else
		{
			if (level > 0)
			{
				level -= dt * 10;
				if (level < 0)
					level = 0;

				scale *= (float) level / 250f;
			}
			else
			{
				level = 0;
				scale = 0;
			}

		}

		if (lastScale != scale)
		{
			((Transformable) group).setScale(lastScale = scale, scale, scale);
		}
	}

	public final void engage()
	{
		engaged = true;
	}

	public final void release()
	{
		engaged = false;
	}

	public final void boost()
	{
		hitTimeout = 250;
	}
}
