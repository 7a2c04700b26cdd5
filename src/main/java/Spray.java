/**
 * Firework shell and its sparks. createAt makes a rising shell (layer 1, pending 3000) that
 * jitters until pending drops below zero after 301 ticks. At that point explode spawns count
 * sparks in a ring, coloured from palette or altPalette, and the shell ends. Sparks with frame 1
 * fade on a sine curve, others fade linearly over lifetime, and update returns true when the
 * particle should end.
 */
public final class Spray extends Particle2 {
  /**
   * count is the number of sparks explode makes. altChance sets how often a spark takes palette
   * rather than altPalette.
   */
  private int count;
  private int altChance;

  private Spray() {
    count = 60;
  }

  private Spray(Particle2 parent) {
    super(parent);
  }

  /**
   * Registers a child of parent at once. count and altChance only matter if this child later
   * explodes with layer above 0.
   */
  public static Spray create(Particle2 parent, int maxChildren, int altChance, int variant) {
    Spray particle = new Spray(parent);
    particle.count = maxChildren;
    particle.altChance = altChance;
    particle.seed = variant;
    particles.addElement(particle);
    return particle;
  }

  public static Spray createAt(float x, float y, float z, int altChance, int variant) {
    Spray particle = new Spray();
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
    particle.altChance = altChance;
    particle.seed = variant;
    particle.randomizePosition();
    particles.addElement(particle);
    return particle;
  }

  public final boolean update(int[] buffer, int ticks) {
    float x, y;

    while (ticks-- > 0) {
      posX += 0.01F * velocityY;
      posY += 0.01F * blueScale;
      depth += 0.01F * greenScale;
      if (depth < -1.0F)
        return true;
      spreadX -= 0.2F * velocityY;
      spreadY -= 0.2F * blueScale;
      gravity -= 0.2F * greenScale;
      if (layer > 0)
        spreadX += 0.25F * ((MathTables.nextRandom() % 9) - 4) * blueScale;
      if (layer > 0)
        gravity += 0.25F * ((MathTables.nextRandom() % 9) - 4) * blueScale;
      velocityY += 0.01F * damping * spreadX;
      blueScale += 0.01F * damping * spreadY;
      greenScale += 0.01F * damping * gravity;
      gravity = 0;
      spreadY = 0;
      spreadX = 0;
      // Forces are cleared, then spreadY is preloaded with 0.2/damping as the next tick's constant
      // pull, so a smaller damping pulls harder.
      spreadY += 0.2F / damping;
      if (layer > 0) {
        pending -= 10;
        if (pending < 0) {
          explode();
          return true;
        }
      }
      age += 10;
      if (layer > 0) {
        life = alpha;
      } else if (frame == 1) {
        if (age > lifetime + 1000)
          return true;
        if (age > lifetime) {
          life = alpha / 16;
        } else {
          life = (int)(alpha * MathTables.sinTable[age * 256 / (lifetime * 2)]) / 256;
        }
        if (MathTables.nextRandom() % 8 == 0)
          intensity = MathTables.nextRandom() % 1024;
      } else {
        // Linear fade: alpha 256, lifetime 1000 and age 500 give 256 - 128 = 128. The particle
        // ends when age reaches lifetime.
        life = alpha - age * alpha / lifetime;
        if (life <= 0)
          return true;
        if (MathTables.nextRandom() % 8 == 0)
          intensity = MathTables.nextRandom() % 1024;
      }
    }

    x = (minDimension / 2) * posX / (depth + 1) + (width / 2);
    y = (minDimension / 2) * posY / (depth + 1) + (height / 2);
    if (x > width || x < 0)
      return true;
    if (y > height && blueScale > 0)
      return true;
    draw(buffer, (int)x, (int)y);
    return false;
  }

  private void explode() {
    layer = 0;

    Matrix4 rotation = matrix;

    for (int k = count; k-- > 0;) {
      int packed;
      // altChance 1 always takes palette; altChance 4 takes it only when nextRandom is a multiple
      // of 4. The weights are set on this particle before each child is built from it.
      if (MathTables.nextRandom() % altChance == 0) {
        packed = MainCanvas.palette[seed];
        blueWeight = packed >> 16 & 255;
        greenWeight = packed >> 8 & 255;
        redWeight = packed & 255;
      } else {
        packed = MainCanvas.altPalette[seed];
        blueWeight = packed >> 16 & 255;
        greenWeight = packed >> 8 & 255;
        redWeight = packed & 255;
      }

      Particle2 particle = new Spray(this);
      particles.addElement(particle);

      rotation.setIdentity();
      // count 60 spaces the kicks 6 apart, and count 0 skips the loop. Each child gets twice a
      // rotation row as extra velocity and a damping 20 times its parent's.
      rotation.rotateY(k * 360 / count);
      rotation.rotateZ(MathTables.nextRandom() % 360);

      particle.velocityY += 2 * rotation.m00;
      particle.blueScale += 2 * rotation.m01;
      particle.greenScale += 2 * rotation.m02;
      particle.damping = 20.0F * damping;
    }
  }
}
