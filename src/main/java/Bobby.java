import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet {

	/**
	 * Obtained in a field initializer, so the MIDlet instance already exists when this runs.
	 */
	public Display display = Display.getDisplay(this);

	/** The game canvas to be used. */
	private GameCanvas canvas = new GameCanvas(this);

	/** Timer for running the game. */
	private Timer timer;

	/** Task that repaints the canvas. */
	private RepaintTask repaintTask;

	public final void startApp() {
		// The canvas is made current before the game starts and before the first scheduled
		// repaint.
		display.setCurrent(canvas);
		canvas.startGame();
		startTimer();
	}

	public final void pauseApp() {
		timer.cancel();
	}

	public final void destroyApp(boolean unconditional) {
		timer.cancel();
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Starts the repaint timer.
	 */
	public final void startTimer() {
		// The repaint task runs every 25 ms.
		timer = new Timer();
		repaintTask = new RepaintTask(canvas);
		// A delay of zero runs the first tick at once; pauseApp cancels the timer before startApp makes the next.
		timer.schedule(repaintTask, 0, 25);
	}
}
