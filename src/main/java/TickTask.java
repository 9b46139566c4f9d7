import java.util.TimerTask;

/**
 * The MIDlet's clock: every tick repaints the canvas on screen, and its paint runs the game.
 * GameScreen.nextScreen says which canvas that is: 0 the main canvas, 2 the race canvas.
 */
final class TickTask extends TimerTask {
	private GameMID game;

	TickTask(GameMID game) {
		this.game = game;
	}

	public void run() {
		if (this.game.mainCanvas.nextScreen == 0) {
			this.game.mainCanvas.refresh();
		} else if (this.game.mainCanvas.nextScreen == 2) {
			this.game.raceCanvas.repaint();
		}
	}
}
