import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// The screen-size art on a screen 240 wide: the first variant
class WideScreenTest {

	@Test
	void wideScreenUsesTheFirstArtVariant() throws Exception {
		// Its own JVM with a resizable 240x320 screen, which picks the 48-wide variant.
		Host.start("--resizableDevice", "240", "320");
		Host.awaitState(2);
		assertEquals(48, ResourceStore.getImage(11).getWidth());
	}
}
