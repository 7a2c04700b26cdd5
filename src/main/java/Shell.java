/**
 * Simulates a firework shell with a weaker constant pull and a 301-step fuse. Its wobble vector
 * spins about a random horizontal axis and shrinks every step. spawn queues the shell on the
 * shared particle list. update integrates fixed steps, emits trail particles every 8th step,
 * bursts into 50 Fountain sparks when the fuse ends, and projects the shell into the pixel buffer.
 */
public final class Shell extends Particle2 {
	private Matrix4 rotation;
	private float[] direction;

	private Shell() {
		initSpin();
	}

	private void initSpin() {
		float[] axis = { 1.0F, 0.0F, 0.0F };
		Matrix4 matrix = Particle2.matrix;
		matrix.setIdentity();
		matrix.rotateY(MathTables.nextRandom() % 360);
		axis = matrix.transformPoints(axis);
		// (axis z, 0, -axis x) is perpendicular to the axis, since the dot product ax*az - az*ax
		// is 0; for a unit axis its length is 0.1.
		this.direction = new float[] { axis[2] * 0.1F, 0.0F,
				-axis[0] * 0.1F };
		matrix.rotateAxis(MathTables.nextRandom() % 360, axis[0], axis[1],
				axis[2]);
		this.direction = matrix.transformPoints(this.direction);
		this.rotation = new Matrix4();
		// Each step turns direction 10 degrees about that same axis.
		this.rotation.rotateAxis(10.0F, axis[0], axis[1], axis[2]);
	}

	public static void spawn(float xPos, float yPos, float zPos, int seedNum) {
		Shell shell;
		(shell = new Shell()).posX = xPos;
		shell.posY = yPos;
		shell.depth = zPos;
		shell.blueScale -= 0.9F;
		shell.layer = 1;
		shell.damping = 0.5F;
		shell.alpha = 256;
		shell.intensity = 255;
		int rgb = MainCanvas.palette[seedNum];
		shell.blueWeight = rgb >> 16 & 255;
		shell.greenWeight = rgb >> 8 & 255;
		shell.redWeight = rgb & 255;
		// 3000 at 10 per step lasts 301 steps before explode().
		shell.pending = 3000;
		shell.seed = seedNum;
		Particle2.particles.addElement(shell);
	}

	public final boolean update(int[] buffer, int steps) {
		while (steps-- > 0) {
			this.posX += 0.01F * this.velocityY;
			this.posY += 0.01F * this.blueScale;
			this.depth += 0.01F * this.greenScale;
			if (this.depth < -1.0F) {
				return true;
			}

			// Shrinking by 0.5% per step leaves about 0.22 of the length after 301 steps
			// (0.995^301).
			this.direction[0] *= 0.995F;
			this.direction[1] *= 0.995F;
			this.direction[2] *= 0.995F;
			this.direction = this.rotation.transformPoints(this.direction);
			this.spreadX -= this.velocityY * 0.2F;
			this.spreadY -= this.blueScale * 0.2F;
			this.gravity -= this.greenScale * 0.2F;
			// Jitter applies only while the shell is unburst (layer above zero) and is scaled by
			// blueScale.
			if (this.layer > 0) {
				this.spreadX += (MathTables.nextRandom() % 9 - 4)
						* this.blueScale
						/ 4.0F;
			}

			if (this.layer > 0) {
				this.gravity += (MathTables.nextRandom() % 9 - 4)
						* this.blueScale
						/ 4.0F;
			}

			this.velocityY += 0.01F * this.damping * this.spreadX;
			this.blueScale += 0.01F * this.damping * this.spreadY;
			this.greenScale += 0.01F * this.damping * this.gravity;
			this.gravity = 0.0F;
			this.spreadY = 0.0F;
			this.spreadX = 0.0F;
			// Only a constant 0.2/damping pull acts on blueScale, with no reversal above posY 0;
			// damping 0.5 gives 0.4, which adds 0.002 per step.
			this.spreadY += 0.2F / this.damping;

			if (this.age / 10 % 8 == 0) {
				this.spawnTrail();
			}

			// Bursting sets layer to 0 and ends this shell's update with true.
			if (this.layer > 0 && (this.pending -= 10) < 0) {
				this.explode();
				return true;
			}

			this.age += 10;
			if (this.layer <= 0) {
				if (this.frame == 1) {
					if (this.age > 1000) {
						return true;
					}

					this.life = this.alpha
							* MathTables.sinTable[this.age * 256 / 1000];
					this.intensity = 255;
				} else {
					this.life = this.alpha - this.age / 10;
					if (this.life <= 0) {
						return true;
					}

					if (MathTables.nextRandom() % 8 == 0) {
						this.intensity = MathTables
								.nextRandom() % 1024;
					}
				}
			} else {
				this.life = this.alpha;
			}
		}

		// perspective projection onto the screen
		float screenX = minDimension / 2
				* (this.posX + this.direction[0]) / (this.depth
				+ this.direction[2] + 1.0F)
				+ width / 2;
		float screenY = minDimension / 2
				* (this.posY + this.direction[1]) / (this.depth
				+ this.direction[2] + 1.0F)
				+ height / 2;
		// The shell is culled when it is off either side, or below the bottom while blueScale is
		// positive; otherwise it is drawn and kept.
		if (!(screenX > (float) width) && !(screenX < 0.0F)
				&& (!(screenY > (float) height) || !(this.blueScale > 0.0F))) {
			draw(buffer, (int) screenX, (int) screenY);
			return false;
		} else {
			return true;
		}
	}

	private void spawnTrail() {
		Particle2 particle;
		(particle = Spray.create(this, 0, 1, this.seed)).layer = 0;
		particle.alpha = 128;
		particle.frame = 0;
		particle.lifetime = 500;
		// Trail velocity is perpendicular to direction in the x-y plane, scaled by 16.
		particle.velocityY += this.direction[1] * 16.0F;
		particle.blueScale += -this.direction[0] * 16.0F;
		particle.greenScale += 0.0F;
		particle.posX += this.direction[0];
		particle.posY += this.direction[1];
		particle.depth += this.direction[2];
		particle.damping = this.damping * 40.0F;
	}

	private void explode() {
		this.layer = 0;
		Matrix4 matrix = Particle2.matrix;
		int sparks = 50;

		while (sparks-- > 0) {
			Fountain spark;
			Particle2.particles.addElement(spark = new Fountain(this));
			matrix.setIdentity();
			// sparks*360/50 uses integer division, so headings step by about 7.2 degrees from 352
			// down to 0.
			matrix.rotateY(sparks * 360 / 50);
			matrix.rotateZ(MathTables.nextRandom() % 360);
			spark.velocityY += matrix.m00;
			spark.blueScale += matrix.m01;
			spark.greenScale += matrix.m02;
			spark.damping = this.damping * 20.0F;
		}

	}
}
