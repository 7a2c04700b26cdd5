import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's Headless mode inside the test JVM and presses its keys.
final class Host {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, POUND = 35;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7; // 0xB9 and 0xB8

	static void start(String... deviceArguments) throws Exception {
		String[] arguments = new String[deviceArguments.length + 2];
		System.arraycopy(deviceArguments, 0, arguments, 0, deviceArguments.length);
		// App.canvas is read directly, so the MIDlet's classes must come from the test's own class
		// loader.
		arguments[deviceArguments.length] = "--usesystemclassloader";
		arguments[deviceArguments.length + 1] = "App";
		// Its own thread, so start returns as soon as the canvas exists.
		new Thread(() -> Headless.main(arguments)).start();
		await(() -> App.canvas != null);
	}

	static int state() throws Exception {
		// state is static, hence the null target.
		return (Integer) field(MainCanvas.class, null, "state");
	}

	static void awaitState(int state) throws Exception {
		await(() -> state() == state);
	}

	// Presses and releases a key, each time waiting for the paint that takes it
	static void key(int code) throws Exception {
		App.canvas.keyPressed(code);
		await(() -> !MainCanvas.keyDown);
		App.canvas.keyReleased(code);
		await(() -> !MainCanvas.keyUp);
	}

	static Object field(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(Condition condition) throws Exception {
		// A ten-second limit: a condition that never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}
}
