// A particle of rocket - a warhead
public final class Rocket2 extends Particle2 {
	/**
	 * Sets how many particles explode spawns, and splits the full turn into 12-degree steps.
	 */
	private int burstCount = 30;

	private Rocket2() {
	}

	public static Rocket2 create(float posX, float posY, float depth, int colorNo) {
		Rocket2 rocket = new Rocket2();
		rocket.posX = posX;
		rocket.posY = posY;
		rocket.depth = depth;
		// Gives the rocket a negative starting Y velocity, so it rises on screen.
		rocket.blueScale -= 0.9f;
		rocket.layer = 1;
		rocket.damping = 0.5f;
		rocket.alpha = 256;
		rocket.intensity = 255;
		int color = MainCanvas.palette[colorNo];
		// Splits the palette entry by bytes: bits 16-23, 8-15 and 0-7.
		rocket.blueWeight = color >> 16 & 0xFF;
		rocket.greenWeight = color >> 8 & 0xFF;
		rocket.redWeight = color & 0xFF;
		// Counts down by 10 per step while layer is positive, so a rocket that survives explodes
		// on its 151st step.
		rocket.pending = 1500;
		rocket.seed = colorNo;
		rocket.randomizePosition();
		particles.addElement(rocket);
		return rocket;
	}

	// Updates particle value and draws it. Remove from memory if a particle is dead
	public final boolean update(int[] buffer, int tick) {
		float screenX;
		float screenY;
		{
			// Runs one fixed step per tick. velocityY, blueScale and greenScale act as the X, Y
			// and Z velocities, and spreadX, spreadY and gravity act as the forces, with a drag of
			// 0.2 times velocity.
			while (tick-- > 0) {
				posX += 0.01f * velocityY;
				posY += 0.01f * blueScale;
				depth += 0.01f * greenScale;
				if (depth < -1f)
					return true;
				spreadX -= velocityY * 0.2f;
				spreadY -= blueScale * 0.2f;
				gravity -= greenScale * 0.2f;
				if (layer > 0)
					spreadX += (MathTables.nextRandom() % 9 - 4) * blueScale / 4f;
				if (layer > 0)
					gravity += (MathTables.nextRandom() % 9 - 4) * blueScale / 4f;
				velocityY += 0.01f * damping * spreadX;
				blueScale += 0.01f * damping * spreadY;
				greenScale += 0.01f * damping * gravity;
				gravity = 0.0f;
				spreadY = 0.0f;
				spreadX = 0.0f;
				// Sets up a constant push for the next step; after the damping factor it adds
				// 0.002 to the Y velocity every step, whatever the damping is.
				spreadY += 0.2f / damping;
				if (layer > 0 && (pending -= 10) < 0) {
					explode();
					return true;
				}
				age += 10;
				if (layer <= 0) {
					int alpha2;
					if (frame == 1) {
						if (age > 1000)
							return true;
						alpha2 = age * 256 / 1000;
						life = alpha * MathTables.sinTable[alpha2];
						intensity = 255;
					}
					else {
						life = alpha - (age / 10);
						if (life <= 0)
							return true;
						if (MathTables.nextRandom() % 8 == 0)
							intensity = MathTables.nextRandom() % 1024;
					}
				}
				else
					life = alpha;
			}
			// Perspective projection; for example, minDimension 240, posX 0.5 and depth 1 give
			// 120*0.5/2 = 30 pixels right of centre.
			screenX = (float) (Particle2.minDimension / 2) * posX / (depth + 1.0f) + (float) (Particle2.width / 2);
			screenY = (float) (Particle2.minDimension / 2) * posY / (depth + 1.0f) + (float) (Particle2.height / 2);
			// Returns true, which drops the particle, when it leaves either side or passes the
			// bottom while moving down.
			if (!(screenX > (float) Particle2.width) && !(screenX < 0.0f)) {
				if (screenY > (float) Particle2.height && blueScale > 0.0f) {
					return true;
				}
			}
			else {
				return true;
			}
		}
		draw(buffer, (int) screenX, (int) screenY);
		return false;
	}

	// Emulates real-life rocket specific - erupts and scatters other particles
	private void explode() {
		layer = 0;
		Matrix4 matrix = Particle2.matrix;
		// Each burst direction is row 0 of an X rotation by i*12 degrees followed by a random Z
		// rotation: a unit vector scaled by damping. The shared static matrix is reset on every
		// pass.
		for (int i = burstCount; i-- > 0; ) {
			Particle2 particle = Burst.create(this, 10, seed);
			matrix.setIdentity();
			matrix.rotateX(i * 360 / burstCount);
			matrix.rotateZ(MathTables.nextRandom() % 360);
			particle.velocityY += matrix.m00 * damping;
			particle.blueScale += matrix.m01 * damping;
			particle.greenScale += matrix.m02 * damping;
			particle.blueWeight = 32;
			particle.greenWeight = 32;
			particle.redWeight = 32;
			particle.pending = 1000 + MathTables.nextRandom() % 3000;
			particle.layer = 1;
			particle.damping = damping * 10f;
		}
	}
}
