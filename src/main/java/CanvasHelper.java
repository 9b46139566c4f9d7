import javax.microedition.lcdui.Canvas;

// Sets up the game's canvases for the phone's screen.
final class CanvasHelper {

	// Nothing needs preparing before the canvases exist: each one calls setup itself.
	static void init(GameMID game) {
	}

	// The game draws the whole 128x160 screen, soft key labels included.
	static void setup(Canvas canvas) {
		canvas.setFullScreenMode(true);
	}
}
