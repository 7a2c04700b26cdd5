public final class PulseEffect extends Particle2
{
	private int count = 40;

	private PulseEffect()
	{
		super();
	}

	public static PulseEffect spawn(float x, float y, float z, int index)
	{
		PulseEffect effect = new PulseEffect();
		effect.x = x;
		effect.y = y;
		effect.depth = z;
		effect.blueScale -= 0.9f;

		effect.mode = 1;
		effect.damping = 0.8f;
		effect.baseSize = 256;
		effect.intensity = 255;

		int col = MainCanvas.palette[index];
		effect.blueWeight = (col >> 16) & 0xff;
		effect.greenWeight = (col >> 8) & 0xff;
		effect.redWeight = col & 0xff;

		effect.pending = 3000;
		effect.seed = index;

		effect.init();
		particles.addElement(effect);

		return effect;
	}

	public final boolean advance(int[] dst, int ticks)
	{
		while(ticks-- > 0)
		{
			x += 0.01f * velocityY;
			y += 0.01f * blueScale;
			depth += 0.01f * greenScale;

			if(depth < -1)
				return true;

			spreadX -= velocityY * 0.2f;
			spreadY -= blueScale * 0.2f;
			gravity -= greenScale * 0.2f;

			if(mode > 0)
				spreadX += (MathUtil.nextRandom() % 9 - 4) * blueScale / 4.0f;

			if(mode > 0)
				gravity += (MathUtil.nextRandom() % 9 - 4) * blueScale / 4.0f;

			velocityY += 0.01f * damping * spreadX;
			blueScale += 0.01f * damping * spreadY;
			greenScale += 0.01f * damping * gravity;

			gravity = 0.0f;
			spreadY = 0.0f;
			spreadX = 0.0f;

			spreadY += 0.2f / damping;

			if(mode > 0 && (pending -= 10) < 0)
			{
				burst();
				return true;
			}

			age += 10;
			if(mode > 0)
			{
				life = baseSize;
				continue;
			}

			if(frame == 1)
			{
				if(age > 1000)
					return true;

				life = baseSize * MathUtil.lookup[(age * 256) / 1000];
				intensity = 255;
			}else
			{
				life = baseSize - age / 10;

				if(life <= 0)
					return true;

				if(MathUtil.nextRandom() % 8 == 0)
					intensity = MathUtil.nextRandom() % 1024;
			}
		}

		float px = (Particle2.minDimension / 2) * x / (depth + 1.0f) + Particle2.width / 2;
		float py = (Particle2.minDimension / 2) * y / (depth + 1.0f) + Particle2.height / 2;

		if(px > Particle2.width || px < 0 || (py > Particle2.height && blueScale > 0))
			return true;

		draw(dst, (int)px, (int)py);
		return false;
	}

	private void burst()
	{
		mode = 0;
		int count = 1 * this.count / 3;
		Matrix4 rot = rotation;
		while(count-- > 0)
		{
			int col = MainCanvas.palette[seed];
			blueWeight = (col >> 16) & 0xff;
			greenWeight = (col >> 8) & 0xff;
			redWeight = col & 0xff;

			Particle2 ray = Spray.spawn(this, 100, 1, seed);
			rot.setIdentity();
			rot.rotateZ(MathUtil.nextRandom() % 20 - 10);
			rot.rotateX(360 * count / (1 * this.count / 3));

			ray.velocityY = rot.dirX * 3.0f;
			ray.blueScale = rot.dirY * 3.0f;
			ray.greenScale = rot.m02 * 3.0f;

			ray.baseSize = 384;
			ray.frame = 1;
			ray.damping = damping * (this.count / 4) * 3.0f;
		}

		count = this.count;
		while(count-- > 0)
		{
			int col = MainCanvas.altPalette[seed];
			blueWeight = (col >> 16) & 0xff;
			greenWeight = (col >> 8) & 0xff;
			redWeight = col & 0xff;

			Particle2 ray = Spray.spawn(this, 100, 1, seed);
			rot.setIdentity();
			rot.rotateZ((MathUtil.nextRandom() % 80 + 10) * ((MathUtil.nextRandom() % 2 == 0) ? -1 : 1));
			rot.rotateX(360 * count / this.count);

			ray.velocityY = rot.dirX * 3.0f;
			ray.blueScale = rot.dirY * 3.0f;
			ray.greenScale = rot.m02 * 3.0f;

			ray.baseSize = 256;
			ray.damping = damping * this.count;
		}
	}
}
