import javax.microedition.midlet.MIDletStateChangeException;

// Starts the game off the host's startApp call
public final class LaunchTask implements Runnable {
	private final App app;

	public LaunchTask(App app) {
		this.app = app;
	}

	public void run() {
		try {
			app.startGame();
		} catch (MIDletStateChangeException e) {
		}
	}
}
