/**
 * Emitter that is never drawn. Each tick it counts pending down from 3000. On every third tick,
 * counted across all Smoke instances through the static burstCounter, it launches a fading Spray
 * child with a tilted random kick. After 301 ticks pending drops below zero and update returns
 * true.
 */
public final class Smoke extends Particle2 {
  private static int burstCounter = 0;

  private Smoke() {
  }

  public static Smoke create(float x, float y, float z, int variant) {
    Smoke particle = new Smoke();

    particle.posX = x;
    particle.posY = y;
    particle.depth = z;
    particle.blueScale -= 0.9F;
    particle.layer = 1;
    particle.damping = 0.8F;
    particle.alpha = 256;
    particle.intensity = 255;

    int packed = MainCanvas.palette[variant];
    particle.blueWeight = packed >> 16 & 255;
    particle.greenWeight = packed >> 8 & 255;
    particle.redWeight = packed & 255;

    particle.pending = 3000;
    particle.seed = variant;

    particles.addElement(particle);
    return particle;
  }

  public final boolean update(int[] buffer, int ticks) {
    Matrix4 rotation = matrix;

    while (ticks-- > 0) {
      age += 10;
      pending -= 10;

      rotation.setIdentity();
      // The tilt is 90 plus a product of two random terms divided by 10. The scale computed below
      // sets the kick length, which is under 1 in magnitude.
      rotation.rotateZ(90 + (MathTables.nextRandom() % 20 - 10) * (MathTables.nextRandom() % 20 + 10) / 10);

      float scale = (MathTables.nextRandom() % 200) / 200.0F;

      burstCounter++;
      if (burstCounter > 2) {
        // The child is created with 0 children. Layer 0 and frame 1 put it on the sine-fade path,
        // so it never explodes.
        Particle2 spray = Spray.create(this, 0, 1, seed);

        spray.velocityY += scale * rotation.m00;
        spray.blueScale += scale * rotation.m01;
        spray.greenScale += scale * rotation.m02;

        spray.layer = 0;
        spray.alpha = 160;
        spray.frame = 1;
        spray.lifetime = 1000 + MathTables.nextRandom() % 1000;
        burstCounter = 0;
      }

      if (pending < 0)
        return true;
    }

    return false;
  }
}
