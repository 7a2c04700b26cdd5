/**
 * Runs one firework particle whose drawn point is its physics position plus a small direction
 * offset. Each tick the offset shrinks by 0.5% and is turned by the per-particle rotation, so the
 * point swirls inward around its path. While layer is positive, the particle jitters and counts
 * pending down. Once pending drops below zero, spawnFragments adds 50 children and this particle
 * ends.
 */
public final class Fountain extends Particle2 {
  private Matrix4 rotation;
  private float[] direction;

  private Fountain() {
    initSpin();
  }

  public Fountain(Particle2 parent) {
    super(parent);
    initSpin();
  }

  /**
   * The inherited matrix is only scratch here. xAxis becomes a random horizontal axis, and
   * direction becomes a 0.1-long vector at right angles to it in the horizontal plane, turned by a
   * random angle about xAxis. The rotation field gets its own Matrix4 because update applies it
   * every tick.
   */
  private void initSpin() {
    float[] xAxis = new float[] { 1, 0, 0 };
    Matrix4 rotation = matrix;

    rotation.setIdentity();
    rotation.rotateY(MathTables.nextRandom() % 360);

    xAxis = rotation.transformPoints(xAxis);

    direction = new float[] { xAxis[2] * 0.1f, 0, -xAxis[0] * 0.1f };
    rotation.setAxisAngle(MathTables.nextRandom() % 360, xAxis[0], xAxis[1], xAxis[2]);

    direction = rotation.transformPoints(direction);

    this.rotation = new Matrix4();
    this.rotation.rotateAxis(10, xAxis[0], xAxis[1], xAxis[2]);
  }

  public final boolean update(int[] buffer, int ticks) {
    float x, y;

    while (ticks-- > 0) {
      posX += 0.01F * velocityY;
      posY += 0.01F * blueScale;
      depth += 0.01F * greenScale;
      if (depth < -1.0F)
        return true;
      direction[0] *= 0.995F;
      direction[1] *= 0.995F;
      direction[2] *= 0.995F;
      direction = rotation.transformPoints(direction);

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
      spreadY += 0.2F / damping;
      if (layer > 0) {
        pending -= 10;
        if (pending < 0) {
          spawnFragments();
          return true;
        }
      }
      age += 10;
      if (layer > 0) {
        life = alpha;
      } else if (frame == 1) {
        // Frame-1 children live for 1000 age units. The index age*256/1000 runs from 0 to 256; for
        // example, age 500 gives 128.
        if (age > 1000)
          return true;
        life = (int)(alpha * MathTables.sinTable[age * 256 / 1000]);
        intensity = 255;
      } else {
        life = alpha - age / 10;
        if (life <= 0)
          return true;
        if (MathTables.nextRandom() % 8 == 0)
          intensity = MathTables.nextRandom() % 1024;
      }
    }
    // direction shifts both the screen point and the divisor, so the swirl is drawn with depth.
    x = (minDimension / 2) * (posX + direction[0]) / (depth + direction[2] + 1) + (width / 2);
    y = (minDimension / 2) * (posY + direction[1]) / (depth + direction[2] + 1) + (height / 2);
    if (x > width || x < 0)
      return true;
    if (y > height && blueScale > 0)
      return true;
    draw(buffer, (int)x, (int)y);
    return false;
  }

  private void spawnFragments() {
    layer = 0;

    Matrix4 rotation = matrix;
    // k*360/50 spaces the kicks about 7.2 apart, truncated, so k=5 gives 36. Each kick is then
    // tilted by a random rotateZ.
    for (int k = 50; k-- > 0;) {
      Particle2 particle;
      particle = new Fountain(this);
      particles.addElement(particle);

      rotation.setIdentity();
      rotation.rotateY(k * 360 / 50);
      rotation.rotateZ(MathTables.nextRandom() % 360);

      particle.velocityY += 2 * rotation.m00;
      particle.blueScale += 2 * rotation.m01;
      particle.greenScale += 2 * rotation.m02;
      particle.damping = 20.0F * damping;
    }
  }
}
