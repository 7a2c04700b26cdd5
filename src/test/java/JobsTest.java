/*
 * Runs the program's features in order against one MIDlet in MicroEmulator and drives it only
 * through its keys. The tests share the MIDlet started in the first test and every static it sets,
 * so each test starts from the state the previous one left. Each test asserts the MainCanvas state
 * number it should reach: 1 is loading, 2 the show, 5 the editor and 4 the menu. Host.key waits
 * for the paint that takes each press, so a check right after a key sees its effect.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.ui.Message;

// The jobs, run as a user runs them: the MIDlet in MicroEmulator (176x220 screen), driven by its keys, in order
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

	@Test
	@Order(1)
	void startShowsTheLoadingBarThenTheShow() throws Exception {
		Host.start();
		Host.awaitState(1);
		long loading = System.currentTimeMillis();
		Host.awaitState(2);
		// Loading must last about three seconds before the show starts.
		assertTrue(System.currentTimeMillis() - loading > 2900);
		int[] bar = (int[]) ResourceStore.getObject(13);
		// The array is the pixel rows followed by the width, so its length mod the width is 1; for
		// example, 3 rows of 4 give 12 + 1 = 13, and 13 % 4 = 1.
		assertEquals(1, bar.length % bar[bar.length - 1]); // rows of pixels, then the width
		// The first pixel's alpha byte must be fully opaque.
		assertEquals(0xFF, bar[0] >>> 24);
	}

	@Test
	@Order(2)
	void showLaunchesFireworksInPaletteColoursAndFireTogglesAutoPlay() throws Exception {
		Host.await(() -> Particle2.particles.size() > 0);
		Particle2 firework = (Particle2) Particle2.particles.elementAt(0);
		// Palette entries hold red in the low byte, green in the next and blue above it, so the
		// weights are packed the same way.
		int colour = firework.blueWeight << 16 | firework.greenWeight << 8 | firework.redWeight;
		assertTrue(indexOf(MainCanvas.palette, colour) >= 0);
		// Auto-play starts on, so the first FIRE turns it off and the second turns it back on.
		Host.key(Host.FIRE);
		assertEquals(false, Host.field(MainCanvas.class, App.canvas, "autoPlay"));
		Host.key(Host.FIRE);
		assertEquals(true, Host.field(MainCanvas.class, App.canvas, "autoPlay"));
	}

	@Test
	@Order(3)
	void editorSelectsRecoloursAndQueuesFireworks() throws Exception {
		Host.key(Host.LEFT_SOFT);
		assertEquals(5, Host.state());
		// The editor's thirteen entries (0 to 12) wrap, so LEFT from 0 lands on 12 and RIGHT from
		// 12 returns to 0.
		Host.key(Host.LEFT);
		assertEquals(12, selected());
		Host.key(Host.RIGHT);
		assertEquals(0, selected());
		ModelSprite kind = sprites()[0];
		// UP steps the palette index, and 13 is its top: one more UP wraps to 0 and DOWN wraps
		// back.
		while (kind.paletteIndex != 13)
			Host.key(Host.UP);
		Host.key(Host.UP);
		assertEquals(0, kind.paletteIndex);
		Host.key(Host.DOWN);
		assertEquals(13, kind.paletteIndex);
		Mesh model = (Mesh) ((Group) kind.group.getChild(0)).getChild(0);
		// Recolouring also changes the model's diffuse material colour (2048).
		assertEquals(MainCanvas.palette[13], model.getAppearance(0).getMaterial().getColor(2048));
		Host.key(Host.FIRE);
		Particle queued = (Particle) Particle.particles.lastElement();
		// FIRE on a model entry queues a firework whose kind is the entry index plus 14, here 0 +
		// 14, with the entry's palette index.
		assertEquals(14, queued.kind);
		assertEquals(13, queued.paletteIndex);
	}

	@Test
	@Order(4)
	void editorCommandsFillDeletePlayAndClear() throws Exception {
		// Entries 9 to 12 are the fill, delete, play and clear commands. Fill leaves ten queued,
		// all of the model kinds 14 to 22.
		select(9);
		Host.key(Host.FIRE);
		assertEquals(10, Particle.particles.size());
		for (Object queued : Particle.particles)
			assertTrue(((Particle) queued).kind >= 14 && ((Particle) queued).kind <= 22);
		Host.await(() -> ChargeMeter.blink); // more queued than the meter shows
		select(10);
		Host.key(Host.FIRE);
		// The delete command and RIGHT_SOFT together take the queue from ten to eight.
		Host.key(Host.RIGHT_SOFT);
		assertEquals(8, Particle.particles.size());
		select(11);
		Host.key(Host.FIRE);
		// Play returns to the show and keeps the queue. Clear also returns to the show but empties
		// the queue.
		assertEquals(2, Host.state());
		assertEquals(8, Particle.particles.size());
		Host.key(Host.LEFT_SOFT);
		select(12);
		Host.key(Host.FIRE);
		assertEquals(2, Host.state());
		assertEquals(0, Particle.particles.size());
		Host.key(Host.LEFT_SOFT);
		Host.key(Host.RIGHT_SOFT); // on an empty queue: back to the show
		assertEquals(2, Host.state());
	}

	@Test
	@Order(5)
	void showPlaysTheQueueInOrderRoundAndRound() throws Exception {
		Host.key(Host.LEFT_SOFT);
		select(1); // FlashEffect
		int flash = sprites()[1].paletteIndex;
		Host.key(Host.FIRE);
		select(7); // Rocket
		int rocket = sprites()[7].paletteIndex;
		Host.key(Host.FIRE);
		// Flash is queued before rocket. Seeing flash, rocket, then flash again shows that the
		// show plays the queue in order and then starts over.
		Host.key(Host.LEFT_SOFT);
		List<Particle2> launched = new ArrayList<Particle2>();
		Host.await(() -> {
			// The list is cloned because the paint thread changes it during the search. Each
			// particle is recorded once, in the order it first appears.
			for (Object p : (Vector) Particle2.particles.clone())
				if ((p instanceof FlashEffect || p instanceof Rocket) && !launched.contains(p))
					launched.add((Particle2) p);
			return launched.size() >= 3;
		});
		assertTrue(launched.get(0) instanceof FlashEffect && launched.get(1) instanceof Rocket && launched.get(2) instanceof FlashEffect);
		assertEquals(MainCanvas.palette[flash] & 0xFF, launched.get(0).redWeight);
		assertEquals(MainCanvas.palette[rocket] >> 8 & 0xFF, launched.get(1).greenWeight);
	}

	@Test
	@Order(6)
	void menuWrapsAndResumesTheShow() throws Exception {
		// The menu always opens on entry 2. Its three entries wrap both ways, and FIRE on entry 0
		// resumes the show.
		Host.key(Host.RIGHT_SOFT);
		assertEquals(4, Host.state());
		assertEquals(2, MenuPanel.selected);
		Host.key(Host.RIGHT);
		assertEquals(0, MenuPanel.selected);
		Host.key(Host.LEFT);
		assertEquals(2, MenuPanel.selected);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertEquals(2, Host.state());
	}

	@Test
	@Order(7)
	void linkAsksTheHostToOpenTheConfiguredUrl() throws Exception {
		List<String> requests = new Vector<String>();
		// Each message the emulator raises is captured, including its requests to open a link.
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.LEFT);
		// LEFT_SOFT on menu entry 1 opens the link read from /pku.
		Host.key(Host.LEFT_SOFT);
		Host.await(() -> requests.size() == 1);
		assertTrue(requests.get(0).endsWith(" http://localhost/"), requests.get(0));
		// The pound key raises a second request.
		Host.key(Host.POUND);
		Host.await(() -> requests.size() == 2);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		assertEquals(2, Host.state());
	}

	@Test
	@Order(8)
	void smallScreenUsesTheSecondArtVariant() throws Exception {
		// On the default 176x220 screen, image 11 comes from the 36-pixel variant.
		assertEquals(36, ResourceStore.getImage(11).getWidth());
	}

	@Test
	@Order(9)
	void softKeysMapToCommandsUnlessTheDeviceReportsADirection() throws Exception {
		Method mapKey = MainCanvas.class.getDeclaredMethod("mapKey", int.class);
		mapKey.setAccessible(true);
		for (int soft : new int[] { -6, -21, -202 })
			assertEquals(0xB9, mapKey.invoke(App.canvas, soft));
		for (int soft : new int[] { -7, -22, -203 })
			assertEquals(0xB8, mapKey.invoke(App.canvas, soft));
		// Negative codes that the device reports as directions become the game actions UP (1) and
		// RIGHT (5), and key 53 becomes FIRE (8).
		assertEquals(1, mapKey.invoke(App.canvas, -1)); // MicroEmulator reports -1 as UP and -4 as RIGHT
		assertEquals(5, mapKey.invoke(App.canvas, -4));
		assertEquals(8, mapKey.invoke(App.canvas, Host.FIRE));
	}

	@Test
	@Order(11)
	void backlightQuirksFollowTheDeviceModel() throws Exception {
		Method detect = MainCanvas.class.getDeclaredMethod("detectPlatform");
		detect.setAccessible(true);
		String platform = System.getProperty("microedition.platform");
		try {
			// Each platform string must produce its own flag value. The finally block restores the
			// property and clears the flags so later tests see the real device.
			String[] models = { "SonyEricssonK750i", "NokiaN73-1", "Nokia6300", "NokiaE65" };
			int[] flags = { 8, 1, 4, 2 };
			for (int i = 0; i < models.length; i++) {
				System.setProperty("microedition.platform", models[i]);
				detect.invoke(null);
				assertEquals(flags[i], MainCanvas.platformFlags);
			}
		} finally {
			System.setProperty("microedition.platform", platform);
			MainCanvas.platformFlags = 0;
		}
	}

	@Test
	@Order(12)
	void exitEndsTheMidletWithoutTheErrorScreen() throws Exception {
		Host.key(Host.RIGHT_SOFT);
		assertEquals(2, MenuPanel.selected);
		// keyPressed is called directly because no paint runs after exit to take the key, so
		// Host.key would time out.
		App.canvas.keyPressed(Host.FIRE); // the last paint: nothing repaints once the MIDlet is gone
		Host.await(() -> App.instance == null);
		// A short wait follows, and state 4 must still hold, which shows the exit did not switch
		// to the error screen.
		Thread.sleep(100);
		assertEquals(4, Host.state());
	}

	private static int selected() throws Exception {
		return (Integer) Host.field(MainCanvas.class, App.canvas, "selectedIndex");
	}

	private static ModelSprite[] sprites() throws Exception {
		return (ModelSprite[]) Host.field(MainCanvas.class, App.canvas, "sprites");
	}

	private static void select(int index) throws Exception {
		// This relies on the editor entries wrapping, so pressing RIGHT reaches any index.
		while (selected() != index)
			Host.key(Host.RIGHT);
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		// Returns -1 when the value is absent.
		return -1;
	}
}
