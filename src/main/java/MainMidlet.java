/*
 * Runs the application life cycle: startApp puts a game canvas on screen, destroyApp sets the
 * shared destroyed flag before exiting, and startWorker starts a thread whose run builds the
 * canvas tile map, printing any failure.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet implements Runnable {
  public static MainMidlet instance;
  public static boolean destroyed = false;

  public MainMidlet() {
    instance = this;
  }

  public final void startApp() {
    // When GameCanvas.midlet already points to this midlet, as after an earlier startApp, the
    // existing canvas is shown again instead of building a new one.
    Display.getDisplay(this).setCurrent(GameCanvas.midlet == this ? GameCanvas.instance : new GameCanvas());
    GameCanvas.midlet = this;
  }

  public final void pauseApp() {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    destroyed = true;
    notifyDestroyed();
  }

  public final void startWorker() {
    try {
      new Thread(this).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void run() {
    try {
      GameCanvas.instance.buildTileMap();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
