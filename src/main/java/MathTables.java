/**
 * Builds two lookup tables once in a static initializer, arcsine degrees by bisection and a
 * 256-step integer sine, and offers a clock-seeded multiplicative random generator.
 */
public final class MathTables
{
	// arcsine in degrees of i / 1024, found by bisection
	private static final float[] asinTable = new float[1030];

	public static int sinTable[];

	static
	{
		for (int i = asinTable.length; i-- > 0;)
		{
			float low = 0, high = 90, mid = 0;

			while ((high - low) > 0.01)
			{
				float sin;
				if ((sin = (float) Math.sin(Math.toRadians(mid = (high + low) / 2))) > i / 1024f)
					high = mid;
				else
					low = mid;
			}

			asinTable[i] = mid;
		}

		seed = (int) System.currentTimeMillis();

		// sine scaled by 256 over a 256-step period
		sinTable = new int[256];
		for (int i = sinTable.length; i-- > 0;)
		{
			sinTable[i] = (int) (Math.sin((i * Math.PI * 2) / sinTable.length) * 256.0);
		}
	}

	/**
	 * Having no initializer, this field keeps the clock value the earlier static block stored.
	 */
	private static int seed;

	public static int nextRandom()
	{
		return Math.abs(seed = seed * 125 % 2796203) - 1;
	}
}
