/**
 * Moves like the other single-point effects but with damping 0.5, and when pending runs out it
 * turns into four spray particles that are given layer 1 and a pending count of their own.
 */
public final class SpinEffect extends Particle2
{
	private SpinEffect()
	{
		super();
	}

	public static SpinEffect spawn(float x, float y, float z, int index)
	{
		SpinEffect effect = new SpinEffect();
		effect.posX = x;
		effect.posY = y;
		effect.depth = z;
		effect.blueScale -= 0.9f;

		effect.layer = 1;
		effect.damping = 0.5f;
		effect.alpha = 256;
		effect.intensity = 255;

		int col = MainCanvas.palette[index];
		effect.blueWeight = (col >> 16) & 0xff;
		effect.greenWeight = (col >> 8) & 0xff;
		effect.redWeight = col & 0xff;

		// At 10 per tick, 1500 gives about 150 ticks before the burst.
		effect.pending = 1500;
		effect.seed = index;

		effect.randomizePosition();
		particles.addElement(effect);

		return effect;
	}

	public final boolean update(int[] dst, int ticks)
	{
		while(ticks-- > 0)
		{
			posX += 0.01f * velocityY;
			posY += 0.01f * blueScale;
			depth += 0.01f * greenScale;

			if(depth < -1)
				return true;

			spreadX -= velocityY * 0.2f;
			spreadY -= blueScale * 0.2f;
			gravity -= greenScale * 0.2f;

			if(layer > 0)
				spreadX += (MathTables.nextRandom() % 9 - 4) * blueScale / 4.0f;

			if(layer > 0)
				gravity += (MathTables.nextRandom() % 9 - 4) * blueScale / 4.0f;

			velocityY += 0.01f * damping * spreadX;
			blueScale += 0.01f * damping * spreadY;
			greenScale += 0.01f * damping * gravity;

			gravity = 0.0f;
			spreadY = 0.0f;
			spreadX = 0.0f;

			spreadY += 0.2f / damping;

			// burst runs before the true return, while this effect's final state is still in
			// place.
			if(layer > 0 && (pending -= 10) < 0)
			{
				burst();
				return true;
			}

			age += 10;
			if(layer > 0)
			{
				life = alpha;
				continue;
			}

			if(frame == 1)
			{
				if(age > 1000)
					return true;

				life = alpha * MathTables.sinTable[(age * 256) / 1000];
				intensity = 255;
			}else
			{
				life = alpha - age / 10;

				if(life <= 0)
					return true;

				if(MathTables.nextRandom() % 8 == 0)
					intensity = MathTables.nextRandom() % 1024;
			}
		}

		float px = (Particle2.minDimension / 2) * posX / (depth + 1.0f) + Particle2.width / 2;
		float py = (Particle2.minDimension / 2) * posY / (depth + 1.0f) + Particle2.height / 2;

		if(px > Particle2.width || px < 0 || (py > Particle2.height && blueScale > 0))
			return true;

		draw(dst, (int)px, (int)py);
		return false;
	}

	private void burst()
	{
		layer = 0;

		int count = 4;
		Matrix4 rot = matrix;
		while(count-- > 0)
		{
			Particle2 ray = Spray.create(this, 25, 1, seed);
			rot.setIdentity();
			// count runs from 3 down to 0, so the four rays get Y angles of 270, 180, 90 and 0,
			// each followed by a random Z turn.
			rot.rotateY(360 * count / 4);
			rot.rotateZ(MathTables.nextRandom() % 360);

			// The rotated first row, scaled by damping (0.5), is added to whatever velocity
			// Spray.create gave each ray.
			ray.velocityY += rot.m00 * damping;
			ray.blueScale += rot.m01 * damping;
			ray.greenScale += rot.m02 * damping;

			ray.pending = 1000;
			ray.layer = 1;
			// 0.5 * 4 / 2 gives each ray a damping of 1.0, and its pending of 1000 is counted down
			// the same way as this class's own.
			ray.damping = damping * 4.0f / 2.0f;
		}
	}
}
