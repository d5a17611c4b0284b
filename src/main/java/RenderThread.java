/**
 * Calls the canvas's initResources on its own thread once started.
 */
public final class RenderThread extends Thread {

  /** The game canvas. */
  private GameCanvas canvas;

  public RenderThread(GameCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    canvas.initResources();
  }
}
