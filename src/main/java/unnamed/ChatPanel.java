package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 6 of BluffDiceCanvas: the table while waiting for a round to begin. Draws the whole
 * screen under the button bar; the players may not be known yet.
 */
public final class ChatPanel {
	private BluffDiceCanvas canvas;

	public ChatPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
	}

	public void paint(Graphics g) {
		canvas.paintFrame(g);
		int y = 89 - (BluffDiceCanvas.fontHeight >> 1);
		canvas.drawOutlinedText("\u8bf7\u7a0d\u5019...", 88, y - 8, g, 17, 0, 0xffffff);
		// Five blank dice wait for the deal.
		int x = 53;
		int dy = y + BluffDiceCanvas.fontHeight + 2;
		for (int i = 0; i < 5; i++) drawDie(g, x + i * 15, dy, 0);
		g.setClip(0, 0, 176, 204);
	}

	/** Face 1..6 is frame face - 1 of the 10-px dice strip, 0 the blank frame at x 60. */
	private static void drawDie(Graphics g, int x, int y, int face) {
		Image img = BluffDiceCanvas.diceImage;
		if (img == null) return;
		int frame = face >= 1 && face <= 6 ? face - 1 : 6;
		g.setClip(x, y, 10, 10);
		g.drawImage(img, x - frame * 10, y, 20);
		g.setClip(0, 0, 176, 204);
	}
}
