/*
 * Paints the waiting screen: the canvas frame, a centred label just above y 89, and a row of five
 * dice drawn with face 0, which gives drawDie's blank frame. It resets the clip to the full
 * 176×204 area at the end so later drawing is not cut.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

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
		canvas.drawOutlinedText("\u8bf7\u7a0d\u5019...", 88, y - 8, g, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
		// Five blank dice wait for the deal.
		int x = 53;
		int dy = y + BluffDiceCanvas.fontHeight + 2;
		for (int i = 0; i < 5; i++) InputPanel.drawDie(g, x + i * 15, dy, 0);
		g.setClip(0, 0, 176, 204);
	}
}
