/**
 * Drives a spark that moves under drag, random sideways jitter and a steady push on blueScale,
 * while a small offset vector turns about Z and seeds a spray particle every other tick. update
 * integrates the motion, counts pending down, projects the offset point into dst and returns true
 * once the spark should stop.
 */
public final class FlashEffect extends Particle2
{
	private Matrix4 spin;
	private float[] offset;

	private FlashEffect()
	{
		super();
		initSpin();
	}

	private void initSpin()
	{
		Matrix4 rot = matrix;
		offset = new float[] { 0.1f, 0.0f, 0.0f };
		// The inherited matrix is reused as scratch to start offset, of length 0.1 along X, at a
		// random angle about Z; spin then holds the fixed rotation that update applies to offset
		// each tick.
		rot.setAxisAngle(MathTables.nextRandom() % 360, 0.0f, 0.0f, 1.0f);
		offset = rot.transformPoints(offset);
		spin = new Matrix4();
		spin.rotateAxis(10.0f, 0.0f, 0.0f, 1.0f);
	}

	public static void spawn(float x, float y, float z, int index)
	{
		FlashEffect effect = new FlashEffect();
		effect.posX = x;
		effect.posY = y;
		effect.depth = z;
		effect.blueScale -= 0.8f;

		effect.layer = 1;
		effect.damping = 0.8f;
		effect.alpha = 256;
		effect.intensity = 255;

		int col = MainCanvas.palette[index];
		// Bits 16-23, 8-15 and 0-7 of the palette entry go to blueWeight, greenWeight and
		// redWeight, so 0x336699 gives 0x33, 0x66 and 0x99.
		effect.blueWeight = (col >> 16) & 0xff;
		effect.greenWeight = (col >> 8) & 0xff;
		effect.redWeight = col & 0xff;

		// Each tick takes 10 from pending, so 10000 lasts about 1000 ticks.
		effect.pending = 10000;
		effect.seed = index;

		effect.randomizePosition();
		// These come after randomizePosition so they override what it left in posX and velocityY.
		effect.posX /= 2.0f;
		effect.velocityY = 0.0f;
		particles.addElement(effect);
	}

	public final boolean update(int[] dst, int ticks)
	{
		while(ticks-- > 0)
		{
			super.posX += 0.01f * velocityY;
			posY += 0.01f * blueScale;
			depth += 0.01f * greenScale;

			if(depth < -1)
				return true;

			offset = spin.transformPoints(offset);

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

			// This force survives the reset into the next tick; while blueScale is not negative a
			// further 1.6/damping is taken off, so with damping 0.8 the net is 0.25 - 2 = -1.75.
			spreadY += 0.2f / damping;

			if(blueScale > -0.0f)
				spreadY -= 1.6f / damping;

			// age grows by 10 per tick, so age/10 alternates parity and a spray fires on every
			// other tick.
			if((age / 10) % 2 == 0)
				emitSpray();

			if(layer > 0 && (pending -= 10) < 0)
				return true;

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

		float px = (Particle2.minDimension / 2) * (super.posX + offset[0]) / (depth + offset[2] + 1.0f) + Particle2.width / 2;
		float py = (Particle2.minDimension / 2) * (posY + offset[1]) / (depth + offset[2] + 1.0f) + Particle2.height / 2;

		if(px > Particle2.width || px < 0 || (py > Particle2.height && blueScale > 0))
			return true;

		draw(dst, (int)px, (int)py);
		return false;
	}

	private void emitSpray()
	{
		Particle2 ray = Spray.create(this, 0, 1, seed);
		ray.layer = 0;
		ray.alpha = 128;
		ray.frame = 0;
		ray.lifetime = 500;

		int jitterX = MathTables.nextRandom() % 16;
		int jitterY = MathTables.nextRandom() % 16;

		ray.posX += offset[0];
		ray.posY += offset[1];
		ray.depth += offset[2];

		// The velocity (offset[1], -offset[0]) is perpendicular to offset, so the spray leaves
		// tangent to the turning circle, scaled by 4 plus the jitter.
		ray.velocityY += offset[1] * (4 + jitterX);
		ray.blueScale += -offset[0] * (4 + jitterY);
		ray.greenScale += 0;

		ray.damping = damping * 20.0f;
	}
}
