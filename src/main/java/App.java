/*
 * Starts the game on a separate launch thread, and once started keeps one static instance, shows
 * the main canvas and schedules repaints every 5 ms. A scrambled text resource is decoded at
 * start-up, and openUrl hands that text to the platform on a background thread. startGame must run
 * before exit or openUrl, since both read the static instance.
 */
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Runnable {

	public static App instance = null;
	public static MainCanvas canvas;
	private static RepaintTask repaintTask = new RepaintTask();
	private Timer timer = new Timer();

	public void startApp() throws MIDletStateChangeException {
		Thread t = new Thread(new LaunchTask(this));
		t.start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		instance = null;
	}

	public static void exit() {
		App app = instance;
		if (app != null) {
			try {
				app.destroyApp(true);
				app.notifyDestroyed();
			} catch (MIDletStateChangeException e) {
			}
		}
	}

	private static String configText;
	public static boolean configValid;

	public static void openUrl() {
		if (!configValid)
			return;
		Thread t = new Thread(instance);
		t.start();
	}

	// Decodes the XOR-scrambled text in the "/pku" resource and checks it against the stored checksum.
	private void loadConfig() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/pku"));
			int seed = in.readInt();
			// Worked example: seed 3 gives key -9 and then state -81, and each header int is XORed
			// with these before use.
			int key = seed * -seed;
			int multiplier = in.readInt() ^ key;
			int state = key * -key;
			int modulus = in.readInt() ^ state;
			int length = in.readUnsignedShort();
			// Masking caps the buffer at 1023 bytes; a larger stored length makes the loop index
			// past the array, and the catch marks the config invalid.
			byte[] data = new byte[length & 1023];
			in.readFully(data);
			int checksum = 0;
			length--;
			while (length >= 0) {
				// Bytes are decoded from last to first, each XORed with the low byte of the next
				// state in the sequence; the checksum sums the decoded signed values, and only its
				// low byte is compared.
				state = multiplier * state % modulus;
				checksum += data[length] ^= state;
				length--;
			}
			configValid = in.readByte() == (byte) checksum;
			if (configValid)
				configText = new String(data, "UTF-8");
		} catch (Exception ex) {
			configValid = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void run() {
		try {
			// platformRequest returning true means the platform needs the MIDlet to exit before it
			// can handle the request, so exit() follows.
			if (instance.platformRequest(configText))
				exit();
		} catch (Exception ex) {
		}
	}

	public void startGame() throws MIDletStateChangeException {
		// The guard keeps the first instance, so a repeated launch does not reload the config,
		// recreate the canvas or schedule the timer a second time.
		if (instance == null) {
			instance = this;
		
			loadConfig();

			canvas = new MainCanvas();
			Display.getDisplay(instance).setCurrent(canvas);
			timer.scheduleAtFixedRate(repaintTask, 0L, 5L);
		}
	}

	public void pauseGame() {
		pauseApp();
	}

	public void destroyGame(boolean unconditional) {
		try {
			destroyApp(unconditional);
		} catch (MIDletStateChangeException e) {
		}
	}
}
