import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// An exception in paint: the error screen with the exception's short name (in a JVM of its own: it stays there)
class ErrorScreenTest {

	@Test
	void exceptionInPaintShowsTheErrorScreen() throws Exception {
		Host.start();
		Host.awaitState(2);
		// A one-element rowDecay makes the next paint throw ArrayIndexOutOfBoundsException.
		MainCanvas.rowDecay = new int[1];
		Host.awaitState(3);
		assertTrue(((String) Host.field(MainCanvas.class, App.canvas, "errorText")).startsWith("ArrayIndexOutOfBoundsException"));
	}
}
