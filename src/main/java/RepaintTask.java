/*
 * Timer task that requests a full-canvas repaint on each run, or sets deferred instead while
 * paused is true. It does nothing while App.instance is null.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class RepaintTask extends TimerTask {
  public static boolean paused = false;
  public static boolean deferred = false;
  private int backlightCounter = 0;

  public final void run() {
    App app = App.instance;
    if (app == null)
      return;

    // The counter starts at 0, so the first run flashes the backlight, and after that every 501st
    // run does.
    if ((MainCanvas.platformFlags & 8) > 0 && --backlightCounter < 0) {
      Display.getDisplay(app).flashBacklight(5000);
      Display.getDisplay(app).flashBacklight(0);
      backlightCounter = 500;
    }

    if (!paused) {
      App.canvas.repaint(0, 0, MainCanvas.width, MainCanvas.height);
    } else {
      deferred = true;
    }
  }
}
