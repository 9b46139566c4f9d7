import javax.microedition.lcdui.Canvas;

// Sets up the game's canvases for the phone's screen.
final class CanvasHelper {

	// Nothing needs preparing before the canvases exist.
	static void init(GameMID game) {
	}

	// Nothing more to set: GameMID puts each canvas in full-screen mode as soon as it is made, and
	// the game draws the whole 128x160 screen, soft key labels included.
	static void setup(Canvas canvas) {
	}
}
