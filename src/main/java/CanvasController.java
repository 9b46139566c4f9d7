import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The screen GameScreen shows on phase 11, which nothing sets: a blank canvas.
final class CanvasController extends Canvas {

	CanvasController(GameMID game) {
	}

	protected void paint(Graphics graphics) {
	}
}
