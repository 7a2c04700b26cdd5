/*
 * Drives Particle2.updateAll with stub particles whose update result sets whether they expire. The
 * particle list is static and shared across both tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Particle2.updateAll: expired particles leave the list; past 300 the list is sorted by depth and cut to 200
class Particle2Test {

	@BeforeEach
	void configure() {
		// Runs before each test with the same 100x100 size as the buffers passed to updateAll.
		Particle2.configure(100, 100);
	}

	private static Particle2 particle(float depth, boolean expired) {
		Particle2 particle = new Particle2() {
			public boolean update(int[] buffer, int ticks) {
				// Returning true marks the particle as finished, so updateAll removes it.
				return expired;
			}
		};
		particle.depth = depth;
		Particle2.particles.addElement(particle);
		return particle;
	}

	@Test
	void expiredParticlesAreDropped() {
		Particle2 live = particle(0, false);
		particle(0, true);
		Particle2.updateAll(new int[100 * 100], 1);
		assertEquals(Collections.singletonList(live), new ArrayList<Object>(Particle2.particles));
	}

	@Test
	void pastThreeHundredTheTwoHundredNearestStayInDepthOrder() {
		// A fixed seed keeps the 301 depths the same on every run; 301 is one past the 300 limit.
		Random random = new Random(7);
		List<Float> depths = new ArrayList<Float>();
		for (int i = 0; i < 301; i++)
			depths.add(particle(random.nextFloat(), false).depth);
		Particle2.updateAll(new int[100 * 100], 1);
		Collections.sort(depths);
		List<Float> kept = new ArrayList<Float>();
		for (Object particle : Particle2.particles)
			kept.add(((Particle2) particle).depth);
		// The kept particles must be the 200 smallest depths, in ascending order.
		assertEquals(depths.subList(0, 200), kept);
	}
}
