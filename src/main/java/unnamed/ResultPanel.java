/*
 * Draws the end-of-round result box over a 176x204 area centred at (88, 80), advancing a private
 * frame counter on each paint for blinking or sinking. The text goes through the canvas's
 * outlined-text drawing, and the canvas font is restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "you win" / "you lose" picture on result screens 3 and 4 of BluffDiceCanvas, drawn over the
 * table once per frame after the dice are revealed.
 */
public final class ResultPanel {
	private static final Font BIG = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	private BluffDiceCanvas canvas;
	private int frame;

	public ResultPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
		frame = 0;
	}

	/** "赢" in a blinking gold box. */
	public void paintWin(Graphics g) {
		frame++;
		// (frame & 4) switches the border every four frames: frames 1–3 are gold, 4–7 white, 8–11
		// gold again.
		drawBox(g, "\u8d62", (frame & 4) == 0 ? 0xfff000 : 0xffffff, 0xeb6100, 0);
	}

	/** "输" in a grey box that sinks a little. */
	public void paintLose(Graphics g) {
		frame++;
		// The drop is frame >> 1 for the first 19 frames (0 at frame 1, 9 at frame 19), then stays
		// at 10 px.
		drawBox(g, "\u8f93", 0xa0a0a0, 0x404060, frame < 20 ? frame >> 1 : 10);
	}

	private void drawBox(Graphics g, String s, int border, int fill, int dy) {
		// The box is sized from the large font: the text width plus 40, and the font height plus
		// 16, then centred on (88, 80) before the drop is added.
		int h = BIG.getHeight() + 16;
		int w = BIG.stringWidth(s) + 40;
		int x = 88 - (w >> 1);
		int y = 80 - (h >> 1) + dy;
		g.setClip(0, 0, 176, 204);
		g.setColor(fill);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(border);
		g.drawRoundRect(x, y, w, h, 10, 10);
		g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
		g.setFont(BIG);
		canvas.drawOutlinedText(s, 88, y + 8, g, Graphics.TOP | Graphics.HCENTER, 0, border);
		// Puts the canvas's own font back so later drawing in the frame isn't left in the large
		// bold face.
		g.setFont(BluffDiceCanvas.font);
	}
}
