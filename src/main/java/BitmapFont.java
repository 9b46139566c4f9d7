import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a glyph sheet: one row of equal cells holding the printable ASCII characters
 * 32 to 126 in order. Text is drawn inside the caller's clip, which is left as it was.
 */
final class BitmapFont {
	private Image glyphs;
	private int width;
	private int height;

	static BitmapFont load(String path, int height) throws IOException {
		BitmapFont font = new BitmapFont();
		font.glyphs = Image.createImage(path);
		font.width = font.glyphs.getWidth() / 95;
		font.height = height;
		return font;
	}

	// The anchor is LEFT, HCENTER or RIGHT with TOP or BOTTOM, as for Graphics.drawString.
	void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= text.length() * this.width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= text.length() * this.width;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		}
		for (int i = 0; i < text.length(); ++i) {
			graphics.drawRegion(this.glyphs, (text.charAt(i) - 32) * this.width, 0, this.width, this.height,
					Sprite.TRANS_NONE, x + i * this.width, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
