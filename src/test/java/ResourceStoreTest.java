import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// ResourceStore on the real resource pack: loadAll loads only what was flagged, skipping the rest, releaseRange drops it again
class ResourceStoreTest {
	/**
	 * The JSR-184 file identifier that opens each 3D model resource.
	 */
	private static final byte[] M3G = { (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n' };

	@BeforeAll
	static void init() {
		ResourceStore.init();
	}

	@Test
	void loadAllLoadsOnlyTheFlaggedResources() throws Exception {
		// Only entry 14 is flagged, so 15 must stay unloaded.
		ResourceStore.assignFlags(14, 1);
		ResourceStore.loadAll();
		assertArrayEquals(M3G, Arrays.copyOf(ResourceStore.getBytes(14), 12));
		assertNull(ResourceStore.getBytes(15));
	}

	@Test
	void loadAllSkipsWholeEntriesOnAStreamThatSkipsShort() throws Exception {
		// a small buffer: BufferedInputStream.skip stops at the end of what it holds
		Field stream = ResourceStore.class.getDeclaredField("stream");
		stream.setAccessible(true);
		stream.set(null, new DataInputStream(new BufferedInputStream(ResourceStore.class.getResourceAsStream("/data"), 16)));
		ResourceStore.assignFlags(22, 1);
		ResourceStore.loadAll();
		// Entry 22 is reached only if skipping repeats until each entry has been skipped in full.
		assertArrayEquals(M3G, Arrays.copyOf(ResourceStore.getBytes(22), 12));
	}

	@Test
	void releaseRangeDropsTheData() throws Exception {
		ResourceStore.setFlags(1 << 16 | 20, 1); // 20 and 21
		ResourceStore.loadAll();
		assertNotNull(ResourceStore.getBytes(21));
		// A range starting at 21 drops 21 but must leave 20 loaded.
		ResourceStore.releaseRange(21, 3);
		assertNull(ResourceStore.getBytes(21));
		assertArrayEquals(M3G, Arrays.copyOf(ResourceStore.getBytes(20), 12));
	}
}
