/*
 * Keeps one shared list of particles and draws each one into an int pixel buffer as a bright
 * centre with a symmetric halo whose radius grows with brightness. configure must run before
 * anything else: it records the screen size, creates the shared list and matrix, and precomputes
 * index bounds for each halo radius. Each frame, updateAll trims an oversized list by sorting on
 * layer, then depth, and dropping the tail, then calls each subclass's update and removes those
 * that return true. draw turns life and intensity into a brightness, picks one of four stencils,
 * ORs packed colours into the buffer and marks the touched rows in MainCanvas.rowDecay.
 */
import java.util.Vector;

public abstract class Particle2
{
  /**
   * Linear-index limits per stencil, filled by configure: tier N refuses centres below (width + 1)
   * * (N + 1) or above w * h minus that, so the stencil's lowest written index, pixelPos - (N + 1)
   * * (width + 1), stays at or above zero.
   */
  private static int minBoundTier0;
  private static int maxBoundTier0;
  private static int minBoundTier1;
  private static int maxBoundTier1;
  private static int minBoundTier2;
  private static int maxBoundTier2;
  private static int minBoundTier3;
  private static int maxBoundTier3;
  /**
   * Halo fractions of 256: a halo colour scales the brightness by shade / 256, so 85 gives about a
   * third and 42 about a sixth; the draw methods use the same numbers as literals.
   */
  private static final int shadeDark = 42;
  private static final int shadeMid = 85;
  private static final int shadeLow = 10;
  private static final int shadeFaint = 17;
  private static final int shadeSoft = 21;
  private static final int shadeDim = 4;
  private static final int shadeFaintest = 6;
  private static final int shadeBright = 8;
  private static final int shadeBrighter = 9;
  private static final int shadeMinimal = 2;
  private static final int shadeTiny = 3;
  private static final int shadeSmall = 4;
  private static final int shadeFine = 5;
  private static final int shadeLight = 5;
  /**
   * Horizontal position; randomizePosition sets it from a random column mapped into roughly -1 to
   * 1.
   */
  public float posX;
  public float posY;
  public float depth;
  public float velocityY;
  public float blueScale;
  public float greenScale;
  /**
   * Multiplier used by randomizePosition to derive velocityY from posX; the copy constructor
   * carries it over.
   */
  public float damping = 0.5F;
  /**
   * Per-channel multipliers out of 256 applied to the clamped brightness when each packed colour
   * is built.
   */
  public int blueWeight;
  public int greenWeight;
  public int redWeight;
  public int frame = 0;
  /**
   * Set by configure; width is also the row stride used to turn (cx, cy) into a buffer index.
   */
  public static int width;
  public static int height;
  public static int minDimension;
  public static Matrix4 matrix;
  /**
   * Multiplied with life and shifted right by 8 in draw to give the brightness that selects the
   * stencil.
   */
  public int intensity;
  public int life;
  public int alpha;
  public int lifetime = 2000;
  public int age = 0;
  public int layer;
  /**
   * Shared list of Particle2 objects; configure creates it, so any static method called before
   * configure fails on a null list.
   */
  public static Vector particles;
  public float spreadX;
  public float spreadY;
  public float gravity;
  public int seed;
  public int pending;

  /**
   * Copies position, depth, colour weights, velocityY, both scales, damping and seed, but resets
   * the counters and layer; life, spreadX, spreadY, gravity and pending are not copied and stay 0.
   */
  public Particle2(Particle2 other)
  {
    frame = 0;
    lifetime = 2000;
    age = 0;
    layer = 0;
    // Unlike the no-argument constructor, a copy starts at full intensity, so its brightness
    // depends only on life.
    alpha = 256;
    intensity = 255;

    posX = other.posX;
    posY = other.posY;
    depth = other.depth;

    blueWeight = other.blueWeight;
    greenWeight = other.greenWeight;
    redWeight = other.redWeight;

    velocityY = other.velocityY;
    blueScale = other.blueScale;
    greenScale = other.greenScale;
    frame = 0;

    damping = other.damping;
    seed = other.seed;
  }

  /**
   * Leaves only the field initializers in effect; intensity, alpha, layer and life start at 0, so
   * draw computes zero brightness until a subclass sets them.
   */
  public Particle2()
  {
  }

  public static void configure(int w, int h)
  {
    width = w;
    height = h;
    minDimension = w > h ? h : w;
    // A fresh vector is created on every call, so calling configure again discards all existing
    // particles.
    particles = new Vector();

    matrix = new Matrix4();

    // Example for width 240: tier 0 rejects indices below 241, tier 3 below 964.
    minBoundTier0 = width + 1;
    maxBoundTier0 = w * h - minBoundTier0;

    minBoundTier1 = (width + 1) * 2;
    maxBoundTier1 = w * h - minBoundTier1;

    minBoundTier2 = (width + 1) * 3;
    maxBoundTier2 = w * h - minBoundTier2;

    minBoundTier3 = (width + 1) * 4;
    maxBoundTier3 = w * h - minBoundTier3;
  }

  public static void updateAll(int[] buffer, int pixelOffset)
  {
    // too many particles: sort them and drop the ones at the end
    if (particles.size() > 300)
    {
      // After sorting, the tail holds the highest layer and, within that layer, the greatest
      // depth, so those particles are dropped first.
      sortParticles();

      int size;

      // Trimming to 200 rather than 300 leaves a margin, so the sort does not run again until the
      // list grows past 300 once more.
      while ((size = particles.size()) > 200)
        particles.removeElementAt(size - 1);
    }

    int i = particles.size();

    // Walking from the end means removing element i shifts only particles that have already been
    // updated this frame.
    while (i-- > 0)
    {
      Particle2 p = (Particle2)particles.elementAt(i);

      // A true result from the subclass removes the particle; buffer and pixelOffset are passed
      // through unchanged.
      boolean expired = p.update(buffer, pixelOffset);

      if (expired)
        particles.removeElementAt(i);
    }
  }

  /**
   * Subclasses move and draw themselves here; returning true asks updateAll to remove this
   * particle.
   */
  public abstract boolean update(int[] buffer, int pixelOffset);

  /**
   * Strict ordering: lower layer first, then smaller depth within one layer; equal layer and depth
   * give false both ways, which lets the quicksort scans stop on ties.
   */
  private boolean sortsBefore(Particle2 other)
  {
    if (layer == other.layer)
    {
      if (depth < other.depth)
        return true;
    }

    if (layer < other.layer)
      return true;

    return false;
  }

  // iterative quicksort over the particle list using an explicit range stack
  private static void sortParticles()
  {
    // Pending ranges are stored from slot 1 up; slot 0 is never used, so stackPtr reaching 0 means
    // no range is left.
    int[] stackLow = new int[512];
    int[] stackHigh = new int[512];
    int stackPtr = 1;
    stackLow[1] = 0;

    // updateAll calls this only with more than 300 particles, so the first range is non-empty.
    stackHigh[1] = (particles.size() - 1);
    do
    {
      int low = stackLow[stackPtr];

      int high = stackHigh[stackPtr];
      stackPtr--;

      do
      {
        // Shift binds looser than addition, so this is (low + high) >> 1, the middle index.
        int mid = low + high >> 1;

        int left = low;
        int right = high;
        Particle2 pivot = (Particle2)particles.elementAt(mid);

        do
        {
          // The pivot itself stops both scans, so neither index runs past the range.
          while (((Particle2)particles.elementAt(left)).sortsBefore(pivot))
            left++;

          while (pivot.sortsBefore((Particle2)particles.elementAt(right)))
            right--;

          // The pair is out of order or equal to the pivot; after the swap both indices move
          // inward past it.
          if (left <= right)
          {
            Particle2 temp = (Particle2)particles.elementAt(left);

            Particle2 temp2 = (Particle2)particles.elementAt(right);

            particles.setElementAt(temp, right);
            particles.setElementAt(temp2, left);

            left++;
            right--;

          }

        }

        while (left <= right);

        // One side of the partition is pushed for later and the loop keeps narrowing the other
        // side in place.
        if (left < mid)
        {
          if (left < high)
          {
            stackPtr++;
            stackLow[stackPtr] = left;
            stackHigh[stackPtr] = high;
          }

          high = right;
        }
        else
        {
          if (right > low)
          {
            stackPtr++;
            stackLow[stackPtr] = low;
            stackHigh[stackPtr] = right;
          }

          low = left;
        }
      }
      while (low < high);

    }
    while (stackPtr != 0);
  }

  /**
   * Draws a 3 by 3 glow: the full brightness at the centre and two dimmer shades on the eight
   * neighbours.
   */
  public final void drawTier0(int[] buffer, int cx, int cy, int value)
  {
    // Row-major linear index; the bound checks below run on this index, not on cx and cy
    // separately.
    int pixelPos = cy * width + cx;

    if (pixelPos < minBoundTier0)
    {
      return;
    }
    if (pixelPos > maxBoundTier0)
    {
      return;
    }

    // Only the centre brightness is clamped before scaling; the halo shades scale the unclamped
    // value.
    int clamped = value;

    if (clamped > 255)
    {
      clamped = 255;
    }

    // Packs value * weight / 256 per channel: red goes to the low byte, green's product keeps its
    // high byte in bits 8 to 15, and blue's high byte moves to bits 16 to 23. Example: clamped 200
    // with red weight 128 and green weight 255 gives 100 and 199.
    int colorCenter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // OR rather than addition: overlapping glows keep the bitwise union of their channels and
    // never carry into the next channel.
    buffer[pixelPos] |= colorCenter;

    // Example: value 300 gives 300 * 42 >> 8 = 49 for this shade.
    clamped = value * 42 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorEdge = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 85 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorCorner = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // The 42/256 shade goes to the four diagonal neighbours and the 85/256 shade to the four
    // orthogonal ones.
    int idx = pixelPos - width - 1;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorCorner;
    buffer[(idx++)] |= colorEdge;

    idx = pixelPos - 1;

    buffer[(idx++)] |= colorCorner;
    // Steps over the centre pixel, which already holds full brightness.
    idx++;
    buffer[idx] |= colorCorner;

    idx = pixelPos + width - 1;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorCorner;
    buffer[(idx++)] |= colorEdge;

    // flag every row the glow touched
    MainCanvas.rowDecay[--cy] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
  }

  /**
   * Draws a 5 by 5 glow without its four corners, using four halo shades that fade outward from
   * 85/256 next to the centre to 17/256 at the rim.
   */
  public final void drawTier1(int[] buffer, int cx, int cy, int value)
  {
    int pixelPos = cy * width + cx;

    if (pixelPos < minBoundTier1)
    {
      return;
    }
    if (pixelPos > maxBoundTier1)
    {
      return;
    }

    int clamped = value;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorCenter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    buffer[pixelPos] |= colorCenter;

    clamped = value * 17 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorEdge = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 21 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorFaint = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 42 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorDark = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 85 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorMid = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // The outer rows span three pixels and the inner rows five, giving a rounded outline.
    int idx = pixelPos - width * 2 - 1;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorEdge;

    idx = pixelPos - width - 2;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorEdge;

    idx = pixelPos - 2;

    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorMid;
    // Skips the centre, already written at full brightness.
    idx++;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorFaint;

    idx = pixelPos + width - 2;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorEdge;

    idx = pixelPos + width * 2 - 1;

    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorEdge;

    // Marks rows cy - 2 through cy + 2, the five rows this stencil writes.
    MainCanvas.rowDecay[cy -= 2] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
  }

  /**
   * Draws a 7 by 7 rounded glow using six halo shades, from 85/256 beside the centre down to 8/256
   * at the outermost pixels.
   */
  public final void drawTier2(int[] buffer, int cx, int cy, int value)
  {
    int pixelPos = cy * width + cx;

    if (pixelPos < minBoundTier2)
    {
      return;
    }
    if (pixelPos > maxBoundTier2)
    {
      return;
    }

    int clamped = value;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorCenter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    buffer[pixelPos] |= colorCenter;

    clamped = value * 8 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorBright = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 9 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorBrighter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 10 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorSoft = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 17 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorEdge = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 21 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorFaint = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 42 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorDark = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 85 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorMid = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // Row widths run 3, 5, 7, 7, 7, 5, 3 from top to bottom, each centred on cx.
    int idx = pixelPos - width * 3 - 1;

    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorBrighter;
    buffer[idx] |= colorBright;

    idx = pixelPos - width * 2 - 2;

    buffer[(idx++)] |= colorSoft;
    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorEdge;
    buffer[idx] |= colorSoft;

    idx = pixelPos - width - 3;

    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorEdge;
    buffer[idx] |= colorBright;

    idx = pixelPos - 3;

    buffer[(idx++)] |= colorBrighter;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorMid;
    idx++;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorFaint;
    buffer[idx] |= colorBrighter;

    idx = pixelPos + width - 3;

    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorEdge;
    buffer[idx] |= colorBright;

    idx = pixelPos + width * 2 - 2;

    buffer[(idx++)] |= colorSoft;
    buffer[(idx++)] |= colorEdge;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorEdge;
    buffer[idx] |= colorSoft;

    idx = pixelPos + width * 3 - 1;

    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorBrighter;
    buffer[idx] |= colorBright;

    // Marks rows cy - 3 through cy + 3.
    MainCanvas.rowDecay[cy -= 3] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
  }

  /**
   * Draws a 9 by 9 rounded glow with nine halo colours, the widest of the four stencils.
   */
  public final void drawTier3(int[] buffer, int cx, int cy, int value)
  {
    int pixelPos = cy * width + cx;

    if (pixelPos < minBoundTier3)
    {
      return;
    }
    if (pixelPos > maxBoundTier3)
    {
      return;
    }

    int clamped = value;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorCenter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    buffer[pixelPos] |= colorCenter;

    clamped = value * 5 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorFine = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // Uses the same 5/256 factor as colorFine, so the two colours are equal.
    clamped = value * 5 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorLight = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 6 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorFaintest = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 8 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorBright = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 9 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorBrighter = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 10 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorSoft = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 17 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorFaint = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 21 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorMidFaint = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 42 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorDark = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    clamped = value * 85 >> 8;

    if (clamped > 255)
    {
      clamped = 255;
    }

    int colorMid = clamped * redWeight >> 8 | 
      (clamped * greenWeight & 0xFF00) | 
      (clamped * blueWeight & 0xFF00) << 8;

    // Row widths run 3, 5, 7, 9, 9, 9, 7, 5, 3, each centred on cx.
    int idx = pixelPos - width * 4 - 1;

    buffer[(idx++)] |= colorFine;
    buffer[(idx++)] |= colorLight;
    buffer[idx] |= colorFine;

    idx = pixelPos - width * 3 - 2;

    buffer[(idx++)] |= colorFaintest;
    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorBrighter;
    buffer[(idx++)] |= colorBright;
    buffer[idx] |= colorFaintest;

    idx = pixelPos - width * 2 - 3;

    buffer[(idx++)] |= colorFaintest;
    buffer[(idx++)] |= colorSoft;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorMidFaint;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorSoft;
    buffer[idx] |= colorFaintest;

    idx = pixelPos - width - 4;

    buffer[(idx++)] |= colorFine;
    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorBright;
    buffer[idx] |= colorFine;

    idx = pixelPos - 4;

    buffer[(idx++)] |= colorLight;
    buffer[(idx++)] |= colorBrighter;
    buffer[(idx++)] |= colorMidFaint;
    buffer[(idx++)] |= colorMid;
    idx++;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorMidFaint;
    buffer[(idx++)] |= colorBrighter;
    buffer[idx] |= colorLight;

    idx = pixelPos + width - 4;

    buffer[(idx++)] |= colorFine;
    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorMid;
    buffer[(idx++)] |= colorDark;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorBright;
    buffer[idx] |= colorFine;

    idx = pixelPos + width * 2 - 3;

    buffer[(idx++)] |= colorFaintest;
    buffer[(idx++)] |= colorSoft;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorMidFaint;
    buffer[(idx++)] |= colorFaint;
    buffer[(idx++)] |= colorSoft;
    buffer[idx] |= colorFaintest;

    idx = pixelPos + width * 3 - 2;

    buffer[(idx++)] |= colorFaintest;
    buffer[(idx++)] |= colorBright;
    buffer[(idx++)] |= colorBrighter;
    buffer[(idx++)] |= colorBright;
    buffer[idx] |= colorFaintest;

    idx = pixelPos + width * 4 - 1;

    buffer[(idx++)] |= colorFine;
    buffer[(idx++)] |= colorLight;
    buffer[idx] |= colorFine;

    // Marks rows cy - 4 through cy + 4.
    MainCanvas.rowDecay[cy -= 4] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
    MainCanvas.rowDecay[(++cy)] = 24;
  }

  /**
   * Chooses a stencil from the brightness and draws this particle centred at (cx, cy).
   */
  public final void draw(int[] buffer, int cx, int cy)
  {
    try
    {
      // Example: life 1000 with intensity 255 gives 255000 >> 8 = 996, which selects tier 1.
      int value = life * intensity >> 8;

      // the brightness picks the glow radius
      switch (value >> 9)
      {
      // Each tier covers 512 brightness steps: 0 to 511, 512 to 1023, 1024 to 1535 and 1536 to
      // 2047; a value of 2048 or more, or a negative one, matches no case and draws nothing.
      case 0:
        drawTier0(buffer, cx, cy, value);
        break;
      case 1:
        drawTier1(buffer, cx, cy, value);
        break;
      case 2:
        drawTier2(buffer, cx, cy, value);
        break;
      case 3:
        drawTier3(buffer, cx, cy, value);
      }
    }
    catch (Exception ex)
    {
      // An exception ends this particle's draw but not the frame; pixels and rows written before
      // it stay set.
      ex.printStackTrace();
      System.out.println(cx + " " + cy);
    }
  }

  /**
   * Places the particle at a random horizontal position and sets velocityY to push it back toward
   * the centre.
   */
  public final void randomizePosition()
  {
    int rand = MathTables.nextRandom();
    // Example with width 240: if nextRandom returns 60, centered is 60 - 120 = -60, so posX is
    // -0.5 and, with damping 0.5, velocityY is 0.125.
    int centered = rand % width - width / 2;
    posX = (centered * 2.0F / width);
    velocityY = (-posX * damping / 2.0F);
  }

  /**
   * Empties the shared list in place; configure must have run first.
   */
  public static void clearAll()
  {
    particles.removeAllElements();
  }
}
