/**
 * Steps one particle per tick and projects it into the pixel buffer. While layer is positive, the
 * particle jitters and counts pending down. Once pending drops below zero, explode spawns count
 * child Bursts in a ring and this particle ends. Children have layer 0 and frame 1, so they fade
 * on a sine curve. update returns true once the particle should end, and false after drawing.
 */
public final class Burst extends Particle2 {
  private int count;

  private Burst() {
    count = 4;
  }

  private Burst(Particle2 parent) {
    super(parent);
  }

  /**
   * count is how many children explode will make, and seed is the palette entry that colours them.
   * The particle joins the shared particles list at once.
   */
  public static Burst create(Particle2 parent, int maxChildren, int variant) {
    Burst particle = new Burst(parent);
    particle.count = maxChildren;
    particle.seed = variant;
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

      // Forces are cleared every tick, then spreadY is preloaded with 0.2/damping. The next tick
      // therefore starts from that constant pull before drag is subtracted.
      gravity = 0;
      spreadY = 0;
      spreadX = 0;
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
          // An age from 0 to lifetime maps to sinTable indexes 0 to 128. For example, lifetime 400
          // and age 200 give index 200*256/800 = 64.
          life = (int)(alpha * MathTables.sinTable[age * 256 / (lifetime * 2)]) / 256;
        }

        if (MathTables.nextRandom() % 8 == 0)
          intensity = MathTables.nextRandom() % 1024;
      } else {
        life = alpha - age / 10;
        if (life <= 0)
          return true;
        if (MathTables.nextRandom() % 8 == 0)
          intensity = MathTables.nextRandom() % 1024;
      }
    }

    // Perspective divides by depth+1, scales by half the smaller screen side and centres the point
    // on the screen.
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
      int packed = MainCanvas.palette[seed];
      blueWeight = packed >> 16 & 255;
      greenWeight = packed >> 8 & 255;
      redWeight = packed & 255;

      Particle2 particle = new Burst(this);
      particles.addElement(particle);

      rotation.setIdentity();
      rotation.rotateY(k * 360 / count);
      rotation.rotateZ(MathTables.nextRandom() % 360);

      particle.velocityY += rotation.m00;
      particle.blueScale += rotation.m01;
      particle.greenScale += rotation.m02;

      particle.alpha = 128;
      particle.frame = 1;
      particle.lifetime = MathTables.nextRandom() % 500;
      particle.damping = 20.0F * damping;
      particle.layer = 0;
    }
  }
}
