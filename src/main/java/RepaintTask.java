/*
 * Timer task that ticks the canvas each run and repaints only when tick returns true.
 */
import java.util.TimerTask;

public final class RepaintTask extends TimerTask {
	private GameCanvas canvas;

	public RepaintTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		if (canvas.tick()) {
			canvas.repaint();
			// Waits for the queued paint to finish before this run returns.
			canvas.serviceRepaints();
		}
	}
}
