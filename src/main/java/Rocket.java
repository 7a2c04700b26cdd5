/**
 * Simulates a rising firework rocket that integrates its own motion, emits smoke puffs and, when
 * its countdown runs out, bursts into 50 Fountain sparks. spawn sets the start state and adds the
 * rocket to the shared particle list. update then runs a given number of fixed steps, each adding
 * 10 to age, and projects the result into a pixel buffer. The shared static matrix is scratch
 * space and is reset before each use.
 */
public final class Rocket extends Particle2
{
  private Matrix4 rotation;
  private float[] direction;

  private Rocket()
  {
    initSpin();
  }

  private void initSpin()
  {
    float[] axis = { 1.0F, 0.0F, 0.0F };
    Matrix4 matrix = Particle2.matrix;
    matrix.setIdentity();
    matrix.rotateX(MathTables.nextRandom() % 360);
    matrix.transformPoints(axis);
   
    this.direction = new float[] { 0.1F, 0.0F, 0.0F };
    this.direction = matrix.transformPoints(this.direction);

    this.rotation = new Matrix4();
    this.rotation.rotateX(10.0F);
  }

  public static void spawn(float x, float y, float z, int color)
  {
    Particle2 particle;
    (particle = new Rocket()).posX = x;
    particle.posY = y;
    particle.depth = z;

    // blueScale drives posY, so lowering it starts the rocket moving up the screen.
    particle.blueScale -= 0.9F;

    particle.layer = 1;
    particle.damping = 0.5F;
    particle.alpha = 256;
    particle.intensity = 255;
    int rgb = MainCanvas.palette[color];
    particle.blueWeight = rgb >> 16 & 0xFF;
    particle.greenWeight = rgb >> 8 & 0xFF;
    particle.redWeight = rgb & 0xFF;

    // pending drops by 10 per step, so 10000 lasts 1001 steps before the burst.
    particle.pending = 10000;
    particle.seed = color;
    particle.randomizePosition();
    particles.addElement(particle);
  }

  public final boolean update(int[] buffer, int steps)
  {
    while (steps-- > 0)
    {
      this.posX += 0.01F * this.velocityY;
      this.posY += 0.01F * this.blueScale;
      this.depth += 0.01F * this.greenScale;

      // A depth below -1 would make the projection denominator zero or negative.
      if (this.depth < -1.0F)
      {
        return true;
      }

      this.direction = this.rotation.transformPoints(this.direction);

      // spreadX, spreadY and gravity accumulate a force, made of drag at 0.2 times velocity plus
      // random sideways jitter; it is applied at 0.01*damping and then cleared.
      this.spreadX -= this.velocityY * 0.2F;
      this.spreadY -= this.blueScale * 0.2F;
      this.gravity -= this.greenScale * 0.2F;

      if (layer > 0)
      {
        this.spreadX += (MathTables.nextRandom() % 9 - 4) * this.blueScale / 4.0F;
      }

      if (layer > 0)
      {
        this.gravity += (MathTables.nextRandom() % 9 - 4) * this.blueScale / 4.0F;
      }

      this.velocityY += 0.01F * this.damping * this.spreadX;
      this.blueScale += 0.01F * this.damping * this.spreadY;
      this.greenScale += 0.01F * this.damping * this.gravity;
      this.gravity = 0.0F;
      this.spreadY = 0.0F;
      this.spreadX = 0.0F;
      // A constant pull of 0.8/damping acts on blueScale and becomes -0.8/damping while posY is
      // positive and blueScale is above -0.4; with damping 0.5 the pull alone adds 0.008 per step.
      this.spreadY += 0.8F / this.damping;

      if ((this.posY > 0.0F) && (blueScale > -0.4F))
      {
        this.spreadY -= 1.6F / this.damping;
      }

      // age grows by 10 per step, so smoke is emitted every 8th step.
      if (this.age / 10 % 8 == 0)
      {
        spawnSmoke();
      }

      if ((layer > 0) && ((pending -= 10) < 0))
      {
        explode();
        return true;
      }

      this.age += 10;

      if (this.layer <= 0)
      {
        if (this.frame == 1)
        {
          if (this.age > 1000)
          {
            return true;
          }

          this.life = (this.alpha * MathTables.sinTable[(this.age * 256 / 1000)]);
          this.intensity = 255;
        }
        else
        {
          this.life = (this.alpha - this.age / 10);

          if (this.life <= 0)
          {
            return true;
          }

          if (MathTables.nextRandom() % 8 == 0)
          {
            this.intensity = (MathTables.nextRandom() % 1024);
          }
        }
      }
      else
      {
        this.life = this.alpha;
      }
    }

    // perspective projection onto the screen
    float scrX = minDimension / 2 * (this.posX + this.direction[0]) / (this.depth + this.direction[2] + 1.0F) + width / 2;
    float scrY = minDimension / 2 * (this.posY + this.direction[1]) / (this.depth + this.direction[2] + 1.0F) + height / 2;

    // true is returned when the rocket is culled, expires or bursts, and false only after it is
    // drawn; passing the bottom edge culls it only while it is falling.
    if ((scrX > width) || (scrX < 0.0F) || ((scrY > height) && (this.blueScale > 0.0F)))
    {
      return true;
    }

    draw(buffer, (int) scrX, (int) scrY);

    return false;
  }

  private void spawnSmoke()
  {
    Particle2 particle;
    (particle = Spray.create(this, 0, 1, this.seed)).layer = 0;
    particle.alpha = 128;
    particle.frame = 0;
    particle.lifetime = 500;
    float speed = MathTables.nextRandom() % 200 / 10.0F;
    // Smoke is pushed at a random speed perpendicular to direction in the x-z plane, and its
    // damping is 40 times the rocket's.
    particle.velocityY += this.direction[2] * speed;
    particle.greenScale += -this.direction[0] * speed;
    particle.blueScale += 0.0F;
    particle.posX += this.direction[0];
    particle.posY += this.direction[1];
    particle.depth += this.direction[2];
    particle.damping = this.damping * 40.0F;
  }

  private void explode()
  {
    this.layer = 0;
    Matrix4 localMatrix = matrix;
    int sparks = 50;

    while (sparks-- > 0)
    {
      Particle2 spark;
      particles.addElement(spark = new Fountain(this));

      localMatrix.setIdentity();
      // Spark headings fan around the Y axis with integer division (49 gives 352) and tilt
      // randomly about Z; their damping is 20 times the rocket's.
      localMatrix.rotateY(sparks * 360 / 50);
      localMatrix.rotateZ(MathTables.nextRandom() % 360);
      spark.velocityY += localMatrix.m00;
      spark.blueScale += localMatrix.m01;
      spark.greenScale += localMatrix.m02;
      spark.damping = this.damping * 20.0F;

    }
  }
}
